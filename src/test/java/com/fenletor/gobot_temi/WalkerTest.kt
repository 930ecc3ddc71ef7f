/*
 * Runs walker mode offline. startWalker sets the mode preferences and then launches, and the
 * launcher is expected to open WalkerActivity on its ready screen. walkerMode walks the saved
 * locations in a loop. It pauses and resumes with the walk button, stops on a trip and goes on
 * after the release, and returns home on a three-second hold. A separate case checks that a low
 * battery sends the robot to charge.
 */
package com.fenletor.gobot_temi

import android.os.SystemClock
import android.view.MotionEvent
import android.widget.Button
import com.fenletor.gobot_temi.scene.walker.WalkerActivity
import com.fenletor.gobot_temi.scene.walker.WalkerFragment
import com.fenletor.gobot_temi.scene.walker.WalkerReadyFragment
import com.fenletor.gobot_temi.service.BluetoothService
import com.robotemi.sdk.BatteryData
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class WalkerTest : AppTest() {
    private fun WalkerActivity.screen() = supportFragmentManager.findFragmentById(R.id.fragment_walker_view)

    private fun startWalker(): WalkerActivity {
        // Both preferences are set before host.launch starts the launcher activity.
        GoBotTemi.setPreferenceAsBoolean(R.string.pref_offline_mode_key, true)
        GoBotTemi.setPreferenceAsString(R.string.pref_working_mode_key, "walker")
        host.launch()
        val walker = awaitScreen<WalkerActivity>()
        await("the ready screen shows") { walker.screen() is WalkerReadyFragment }
        return walker
    }

    @Test
    fun walkerMode() {
        val walker = startWalker()
        walker.findViewById<Button>(R.id.button_walker_ready_walk).performClick()
        // The fifth trip, "entrance" again after "kitchen", shows the loop starting over; "home
        // base" is never among them.
        await("every saved location but home base is walked in a loop", 20_000) { robotTrips().size >= 5 }
        assertEquals(listOf("entrance", "table 1", "table 2", "kitchen", "entrance"), robotTrips().take(5))

        robot.travelMillis = 3000
        val walk = walker.findViewById<Button>(R.id.button_walker_walk)
        await("the walk goes on") { robotTrips().size == 6 && walk.isEnabled }
        walk.performClick()
        await("the pause is said") { spoken().lastOrNull() == app.getString(R.string.walkerFragment_stop) && walk.isEnabled }
        // Three and a half seconds of real running while paused must add no trip.
        host.run(3500)
        assertEquals(6, robotTrips().size)
        walk.performClick()
        await("the walk continues to the same place") { robotTrips().size == 7 }
        // The resume goes on to the same place as the paused trip, not the next one.
        assertEquals(robotTrips()[5], robotTrips()[6])

        EventBus.getDefault().post(BluetoothService.Event.StopTask(isStop = true))
        await("a trip stops the walk") { !walk.isEnabled && spoken().lastOrNull() == app.getString(R.string.trip_message) }
        EventBus.getDefault().post(BluetoothService.Event.StopTask(isStop = false))
        await("the release walks on") { robotTrips().size == 8 && walk.isEnabled }
        // The release goes on to the stop the trip interrupted.
        assertEquals("to the stop it was on its way to", robotTrips()[6], robotTrips()[7])

        robot.travelMillis = 300
        walk.performClick()
        await("paused") { walk.isEnabled && spoken().lastOrNull() == app.getString(R.string.walkerFragment_stop) }
        val now = SystemClock.uptimeMillis()
        // Only ACTION_DOWN is sent, with no ACTION_UP, so the button stays held. One step of 3100
        // ms of looper time then passes the three-second hold.
        walk.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        host.step(3100)
        await("a 3 s hold returns home") { robotTrips().last() == "home base" && walker.screen() is WalkerReadyFragment }
    }

    @Test
    fun lowBatterySendsTheWalkerToCharge() {
        val walker = startWalker()
        // BatteryData takes the percentage, then whether it is charging: 15 percent, not charging.
        robot.batteryChanged(BatteryData(15, false))
        await("the robot goes to charge") { robotTrips() == listOf("home base") }
        // The robot leaves for home base from the ready screen, and the screen is expected to
        // switch to the walking fragment.
        assertTrue(walker.screen() is WalkerFragment)
    }
}
