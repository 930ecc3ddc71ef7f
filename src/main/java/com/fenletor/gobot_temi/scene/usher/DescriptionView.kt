/*
 * Custom layout that shows a title, subtitle and icon with an entry animation, then reports
 * completion to a Listener after a hold. Every constructor inflates viewgroup_description and
 * offsets the title down and the subtitle up by 180 px, so they can slide into place. reset
 * restores that start state along with the line and icon scale. setDescriptionInfo sets the texts,
 * icon and hold time; startAnimation then runs four animators on a shared timeline, and
 * cancelAnimation stops them and drops a pending hold. The listener is held only weakly, so the
 * view does not keep it alive.
 */
package com.fenletor.gobot_temi.scene.usher

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.ramijemli.easings.Easings
import com.ramijemli.easings.Interpolators
import com.fenletor.gobot_temi.R
import com.fenletor.gobot_temi.other.AnimatorListener
import java.lang.ref.WeakReference

class DescriptionView : ConstraintLayout {

    interface Listener {
        fun onAnimationEnd()
    }

    /**
     * Timeline: the line stretches over 0–500 ms, the title slides over 500–2300 ms, and the
     * subtitle and icon move over 1000–2800 ms. holdingDuration then passes before the listener is
     * called.
     */
    private val lineDuration = 500L
    private val titleDuration = 1800L
    private val subTitleDelay = 1000L
    /**
     * Read only when the icon animation ends, so a change made during the animation still applies
     * to the hold.
     */
    internal var holdingDuration = 1000L
    /**
     * Handler() binds to the looper of the creating thread, so the hold callback runs on that
     * thread.
     */
    private val holdingHandler = Handler()

    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.viewgroup_description, this, true)
        findViewById<TextView>(R.id.textView_usher_title).translationY = 180f
        findViewById<TextView>(R.id.textView_usher_sub_title).translationY = -180f
    }

    constructor(context: Context, attrSet: AttributeSet) : super(context, attrSet) {
        LayoutInflater.from(context).inflate(R.layout.viewgroup_description, this, true)
        findViewById<TextView>(R.id.textView_usher_title).translationY = 180f
        findViewById<TextView>(R.id.textView_usher_sub_title).translationY = -180f
    }

    constructor(context: Context, attrSet: AttributeSet, defStyleAttr: Int) : super(context, attrSet, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.viewgroup_description, this, true)
        findViewById<TextView>(R.id.textView_usher_title).translationY = 180f
        findViewById<TextView>(R.id.textView_usher_sub_title).translationY = -180f
    }

    fun setDescriptionInfo(title: String, subTitle: String, image: Int, duration: Long = 1000) {
        holdingDuration = duration
        findViewById<TextView>(R.id.textView_usher_title).text = title
        findViewById<TextView>(R.id.textView_usher_sub_title).text = subTitle
        findViewById<ImageView>(R.id.imageView_usher_description_icon).setImageDrawable(ContextCompat.getDrawable(context, image))
    }

    fun reset() {
        // Puts the views back in their pre-animation state so startAnimation can replay; it does
        // not stop animators that are running.
        findViewById<View>(R.id.view_usher_middle_line).scaleX = 1f
        findViewById<TextView>(R.id.textView_usher_title).translationY = 180f
        findViewById<TextView>(R.id.textView_usher_sub_title).translationY = -180f
        findViewById<ImageView>(R.id.imageView_usher_description_icon).scaleX = 1f
        findViewById<ImageView>(R.id.imageView_usher_description_icon).scaleY = 1f
    }

    var lineAnimator: ObjectAnimator? = null
    var titleAnimator: ObjectAnimator? = null
    var subTitleAnimator: ObjectAnimator? = null
    var iconAnimator: ObjectAnimator? = null

    fun startAnimation(listener: Listener) {
        val weakRef = WeakReference(listener)
        // The target scaleX is the container's pixel width as read at this moment, so the value
        // depends on the container already being laid out.
        lineAnimator = ObjectAnimator.ofFloat(findViewById(R.id.view_usher_middle_line), SCALE_X, findViewById<ConstraintLayout>(R.id.viewGroup_usher_middle_line).width.toFloat())?.apply {
            duration = lineDuration
            start()
        }
        titleAnimator = ObjectAnimator.ofFloat(findViewById(R.id.textView_usher_title), TRANSLATION_Y, 0f)?.apply {
            duration = titleDuration
            interpolator = Interpolators(Easings.ELASTIC_OUT)
            startDelay = lineDuration
            start()
        }
        subTitleAnimator = ObjectAnimator.ofFloat(findViewById(R.id.textView_usher_sub_title), TRANSLATION_Y, 0f)?.apply {
            duration = titleDuration
            interpolator = Interpolators(Easings.ELASTIC_OUT)
            startDelay = subTitleDelay
            start()
        }
        // Both axes use the same integer ratio from resources, so the icon grows uniformly.
        val scaleX = PropertyValuesHolder.ofFloat(SCALE_X, resources.getInteger(R.integer.usher_description_icon_size_ratio).toFloat())
        val scaleY = PropertyValuesHolder.ofFloat(SCALE_Y, resources.getInteger(R.integer.usher_description_icon_size_ratio).toFloat())
        iconAnimator = ObjectAnimator.ofPropertyValuesHolder(findViewById<ImageView>(R.id.imageView_usher_description_icon), scaleX, scaleY)?.apply {
            duration = titleDuration
            interpolator = Interpolators(Easings.ELASTIC_OUT)
            startDelay = subTitleDelay
            start()
            // The listener is attached after start(), which still works: startDelay means the
            // animation has not ended yet.
            addListener(object : AnimatorListener() {
                override fun onAnimationCancel(animation: Animator?) {
                    super.onAnimationCancel(animation)
                    weakRef.clear()
                }
                override fun onAnimationEnd(animation: Animator?) {
                    super.onAnimationEnd(animation)
                    // Only the animator currently stored in iconAnimator starts the hold. An
                    // animator that was replaced by a later startAnimation call, or whose field
                    // was nulled, is ignored.
                    if (animation == iconAnimator) {
                        // Keep the description on screen for holdingDuration before notifying the listener
                        holdingHandler.postDelayed(object : Runnable {
                            override fun run() {
                                holdingHandler.removeCallbacks(null)
                                weakRef.get()?.onAnimationEnd()
                                // After notifying, the listeners and the weak reference are
                                // cleared, so any later end of this animator does nothing.
                                this@apply.removeAllListeners()
                                weakRef.clear()
                            }
                        }, holdingDuration)
                    }
                }
            })
        }
    }

    /**
     * Cancelling first lets the icon listener clear its reference before listeners are removed.
     * Nulling the fields lets startAnimation build fresh animators. A holding period already under
     * way (or posted again by end()) is dropped, so the listener is not notified after this.
     */
    fun cancelAnimation() {
        lineAnimator?.run {
            cancel()
            end()
            removeAllListeners()
            lineAnimator = null
        }
        titleAnimator?.run {
            cancel()
            end()
            removeAllListeners()
            titleAnimator = null
        }
        subTitleAnimator?.run {
            cancel()
            end()
            removeAllListeners()
            subTitleAnimator = null
        }
        iconAnimator?.run {
            cancel()
            end()
            removeAllListeners()
            iconAnimator = null
        }
        holdingHandler.removeCallbacksAndMessages(null)
    }
}
