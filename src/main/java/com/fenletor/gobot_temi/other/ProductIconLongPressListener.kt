/*
 * Runs a runnable once a finger has stayed down for a delay, 3000 ms by default, and cancels it if
 * the finger moves too far, lifts, or the gesture is cancelled.
 */
package com.fenletor.gobot_temi.other

import android.os.Handler
import android.view.MotionEvent
import android.view.View

class ProductIconLongPressListener(private val handler: Handler, private val runnable: Runnable, private val delay: Long = 3000) : View.OnTouchListener {
    private var firstX = 0
    private var firstY = 0

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        event?.let {
            when(it.action) {
                MotionEvent.ACTION_DOWN -> {
                    firstX = it.rawX.toInt()
                    firstY = it.rawY.toInt()
                    handler.postDelayed(runnable, delay)
                    return true
                }
                MotionEvent.ACTION_MOVE -> {
                    val touchX = it.rawX.toInt()
                    val touchY = it.rawY.toInt()
                    // Distance is the larger axis offset from the down point: a press at (100,100)
                    // that moves to (180,260) gives 160, which is above 150, so the pending
                    // runnable is removed and the event is not consumed.
                    val delta = Math.max(Math.abs(touchX - firstX), Math.abs(touchY - firstY))
                    if (delta > 150) {
                        handler.removeCallbacks(runnable)
                        return false
                    }
                    return true
                }
                // A parent that takes the gesture over sends CANCEL in place of UP.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    handler.removeCallbacks(runnable)
                }
                else -> return true
            }
        }

        return false
    }
}
