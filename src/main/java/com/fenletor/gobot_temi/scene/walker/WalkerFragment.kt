/*
 * Runs a patrol screen for a temi robot. The robot walks through its saved locations in a loop,
 * skipping the base location, and advances when the robot reports each arrival. The walk button
 * pauses and resumes the patrol. Holding it for three seconds while paused sends the robot home,
 * and a Bluetooth StopTask event halts or resumes it. The click handlers, robot callbacks and
 * event-bus handler all share locationIndex, isSecondPress, isCancelMode, isStop and
 * returnLocation. The robot listener is attached between onStart and onStop, and the event bus is
 * registered between onResume and onPause.
 */
package com.fenletor.gobot_temi.scene.walker

import android.animation.Animator
import android.os.Bundle
import android.os.Handler
import android.speech.tts.TextToSpeech
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import com.orhanobut.logger.Logger
import com.robotemi.sdk.Robot
import com.robotemi.sdk.listeners.OnGoToLocationStatusChangedListener
import com.fenletor.gobot_temi.GoBotTemi
import com.fenletor.gobot_temi.R
import com.fenletor.gobot_temi.mqtt.MQTTManager
import com.fenletor.gobot_temi.other.AnimatorListener
import com.fenletor.gobot_temi.other.BluetoothStatus
import com.fenletor.gobot_temi.other.Device
import com.fenletor.gobot_temi.other.LocationStatus
import com.fenletor.gobot_temi.service.BluetoothService
import com.fenletor.gobot_temi.sound.SoundPlayer
import java.lang.ref.WeakReference
import kotlinx.android.synthetic.main.fragment_walker.view.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import pl.droidsonroids.gif.GifDrawable
import pl.droidsonroids.gif.GifImageView

/**
 * Gets go-to status from the robot and speech-completion ids from SoundPlayer. Both callbacks feed
 * the same patrol fields as the button handlers.
 */
class WalkerFragment: Fragment(),
        OnGoToLocationStatusChangedListener,
        SoundPlayer.SoundProgressListener {
    private val robot = Robot.getInstance()
    private val fadeDuration = 500L
    /**
     * Set only by the StopTask event. While true, new go-to requests, ABORT retries and the
     * re-enabling of the walk button after speech are all skipped.
     */
    private var isStop = false
    /**
     * Set once by destroy(). The patrol, fade-out and long-press paths check it, so late callbacks
     * do nothing after teardown.
     */
    private var isDestroyed = false
    /**
     * True while the patrol is paused. The first walk click sets it and the next clears it. It
     * also decides whether pressing down arms the three-second hold.
     */
    private var isSecondPress = false
    /**
     * Set on pause so that the next ABORT status is consumed once instead of being retried.
     */
    private var isCancelMode = false
    private lateinit var locations: MutableList<String>
    /**
     * The last goal sent to robot.goTo, in lower case. It is sent again when the robot reports
     * ABORT.
     */
    private var retryLocation = ""
    /**
     * Non-empty means the robot is heading home rather than patrolling. In that mode COMPLETE ends
     * the screen and runLocations sends no goal.
     */
    private var returnLocation = ""
    /**
     * Starts at -1 so that the first runLocations call moves it to 0.
     */
    private var locationIndex = -1

    /**
     * Holds the delayed goTo posted by goLocation. It is cleared on a stop event and in
     * onDestroyView so that a queued trip home cannot fire.
     */
    private val holdingDelayHandler = Handler()
    /**
     * Resets the eye-tap counter five seconds after the first tap.
     */
    private val clickCountHandler = Handler()
    private val longPressHandler = Handler()
    private lateinit var longPressRunnable: Runnable
    private lateinit var gifFromResource: GifDrawable


    /**
     * Taps counted toward the ten-tap toggle.
     */
    private var clickCount = 0
    /**
     * Controls whether the debug eye buttons and the walk button are visible; see
     * checkActionButton.
     */
    private var actionButtonEnable = false
    /**
     * True from ACTION_DOWN until the finger lifts, the gesture is cancelled or it drifts too far.
     * The walk click handler returns early while it is true.
     */
    private var isOnTouch = false

    /**
     * toMutableList makes a new list, so removing the base entry later leaves the robot's own list
     * untouched.
     */
    private fun getSavedLocations(): MutableList<String> {
        return robot.locations.toMutableList()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_walker, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        EyeAnimation@ run {
            // The drawable must exist before any handler calls stop and recycle on it.
            gifFromResource = GifDrawable(resources, R.drawable.smile_animation)
            requireView().imageView_walker_eye_emotion.setImageDrawable(gifFromResource)
        }

        LocationInitial@ run {
            locations = getSavedLocations()
            // Drops the first entry equal to the base location, so the patrol never stops at home.
            locations.remove(Device.baseLocation)
            // An empty returnLocation starts the patrol. Otherwise the robot heads straight home
            // with no delay and the walk button stays disabled.
            if (returnLocation.isEmpty()) {
                requireView().button_walker_walk.isEnabled = true
                runLocations()
            } else {
                requireView().button_walker_walk.isEnabled = false
                goLocation(returnLocation, 0L)
            }
        }

        ProductIconLongPressListener@ run {
            // The runnable reaches the fragment only through this weak reference.
            val weakReference = WeakReference<WalkerFragment>(this)

            longPressRunnable = Runnable {
                weakReference.get()?.onProductIconLongPress()
            }

            // While paused, holding the walk button for three seconds sends the robot back to home base
            requireView().button_walker_walk.setOnTouchListener(object: View.OnTouchListener {
                // The press position, used to measure drift in ACTION_MOVE.
                var firstX = 0
                var firstY = 0
                // Becomes true only when the three-second hold fires. ACTION_UP then returns true,
                // which consumes the event so the same release does not also count as a click.
                var isLongPress = false

                override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                    if (event == null) return false
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> {
                            firstX = event.rawX.toInt()
                            firstY = event.rawY.toInt()
                            isOnTouch = true
                            isLongPress = false

                            // The hold is armed only while the patrol is paused.
                            if (isSecondPress) {
                                longPressHandler.postDelayed({
                                    isLongPress = true
                                    longPressRunnable.run()
                                }, 3000)
                            }
                        }
                        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                            // Lifting or cancelling before three seconds removes the pending hold.
                            longPressHandler.removeCallbacksAndMessages(null)
                            isOnTouch = false
                            if (isLongPress) return true
                        }
                        MotionEvent.ACTION_MOVE -> {
                            val moveX = event.rawX.toInt() - firstX
                            val moveY = event.rawY.toInt() - firstY
                            // The larger axis offset decides. For example, a press at (100,100)
                            // that moves to (350,150) gives max(250, 50) = 250, which is over 200,
                            // so the hold is cancelled.
                            val max = Math.max(Math.abs(moveX), Math.abs(moveY))
                            if (max > 200) {
                                longPressHandler.removeCallbacksAndMessages(null)
                                isOnTouch = false
                            }
                        }
                    }
                    // Returning false lets the button process the touch as usual, so its click
                    // listener still runs.
                    return false
                }
            })
        }

        WalkerButtonOnClick@ run {
            requireView().button_walker_walk.setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View) {
                    if (isOnTouch) return

                    // The old GIF is stopped and recycled before being replaced. The button stays
                    // disabled until onDone gets the STOP or RUN speech id.
                    gifFromResource.stop()
                    gifFromResource.recycle()
                    requireView().imageView_walker_eye_emotion.animate().cancel()
                    requireView().button_walker_walk.isEnabled = false

                    // Pause branch. The robot is stopped, and isCancelMode makes the ABORT that
                    // follows be ignored instead of retried.
                    if (!isSecondPress) {
                        isCancelMode = true
                        isSecondPress = true
                        robot.stopMovement()
                        gifFromResource = GifDrawable(resources, R.drawable.general_animation)
                        requireView().imageView_walker_eye_emotion.setImageDrawable(gifFromResource)
                        SoundPlayer.shared.speak(
                            getString(R.string.walkerFragment_stop),
                            TextToSpeech.QUEUE_FLUSH,
                            Status.STOP.toString(),
                            this@WalkerFragment
                        )
                        // Steps back so that resuming re-targets the interrupted stop. With four
                        // locations: heading to index 2 becomes 1, and runLocations then returns
                        // it to 2. Index 0 becomes 3, which runLocations wraps to 0.
                        locationIndex = if (locationIndex != 0) locationIndex - 1 else locations.lastIndex

                    } else {
                        // Resume branch. The patrol continues from the stepped-back index.
                        gifFromResource = GifDrawable(resources, R.drawable.smile_animation)
                        requireView().imageView_walker_eye_emotion.setImageDrawable(gifFromResource)
                        isSecondPress = false
                        SoundPlayer.shared.speak(
                            getString(R.string.walkerFragment_continue),
                            TextToSpeech.QUEUE_FLUSH,
                            Status.RUN.toString(),
                            this@WalkerFragment
                        )
                        runLocations()
                    }
                }
            })
        }

        LeftEyeOnClick@ run {
            requireView().button_walker_left_eye.setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View) {
                    // Sends OFF when Device.ON_5v reports the 5V output on, and ON otherwise. The
                    // value is posted as a debug task on the event bus and shown in a toast.
                    val customAction = if (Device.ON_5v) {
                        BluetoothStatus.OFF_5V.outputValue
                    } else {
                        BluetoothStatus.ON_5V.outputValue
                    }

                    EventBus.getDefault().post(MQTTManager.Event.BluetoothDebugTask(customAction))
                    Toast.makeText(activity, customAction, Toast.LENGTH_SHORT).show()
                }
            })
        }

        RightEyeOnClick@ run {
            requireView().button_walker_right_eye.setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View) {
                    // Same toggle as the left eye, for the 12V output.
                    val customAction = if (Device.ON_12v) {
                        BluetoothStatus.OFF_12V.outputValue
                    } else {
                        BluetoothStatus.ON_12V.outputValue
                    }
                    EventBus.getDefault().post(MQTTManager.Event.BluetoothDebugTask(customAction))
                    Toast.makeText(activity, customAction, Toast.LENGTH_SHORT).show()
                }
            })

            // The saved toggle is read only when the Bluetooth service preference is on; otherwise
            // actionButtonEnable keeps its current value.
            if (GoBotTemi.getPreferenceAsBoolean(R.string.pref_bluetooth_service_key, R.bool.pref_bluetooth_service_def)) {
                actionButtonEnable = GoBotTemi.getPreferenceAsBoolean(R.string.pref_bluetooth_debug_buttons_key, R.bool.pref_bluetooth_debug_buttons_def)
            }

            checkActionButton()
        }

        RobotEyeOnClick@ run {
            // Ten taps on the eyes within five seconds toggle the action buttons
            requireView().imageView_walker_eye_emotion.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View) {
                    // The first tap arms a five-second reset. For example, nine taps followed by a
                    // pause reset the count to 0, so a new window starts.
                    if (clickCount == 0) {
                        clickCountHandler.postDelayed(Runnable { clickCount = 0 }, 5000)
                    }

                    clickCount++
                    if (clickCount >= 10) {
                        // The eye stays disabled while the snackbar shows, so taps cannot start
                        // another toggle until it is dismissed.
                        requireView().imageView_walker_eye_emotion.isEnabled = false
                        clickCount = 0
                        clickCountHandler.removeCallbacksAndMessages(null)

                        actionButtonEnable = !actionButtonEnable

                        // The new state is saved only when the Bluetooth service preference is on.
                        if (GoBotTemi.getPreferenceAsBoolean(R.string.pref_bluetooth_service_key, R.bool.pref_bluetooth_service_def)) {
                            GoBotTemi.setPreferenceAsBoolean(R.string.pref_bluetooth_debug_buttons_key, actionButtonEnable)
                        }

                        val msg = if (actionButtonEnable) "Action Button Enable" else "Action Button Disable"
                        val snackBar = Snackbar.make(view, msg, Snackbar.LENGTH_SHORT)
                        snackBar.addCallback(object: Snackbar.Callback() {
                            override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                                super.onDismissed(transientBottomBar, event)
                                requireView().imageView_walker_eye_emotion.isEnabled = true
                                // The new visibility is applied only once the snackbar is
                                // dismissed.
                                checkActionButton()
                                snackBar.removeCallback(null)
                            }
                        })
                        snackBar.show()
                    }
                }
            })
        }
    }

    override fun onStart() {
        super.onStart()
        // Go-to status arrives only between onStart and onStop.
        robot.addOnGoToLocationStatusChangedListener(this)
    }

    override fun onResume() {
        super.onResume()
        // Event-bus events such as StopTask arrive only while the fragment is resumed.
        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
        // The hold posts its own lambda, not longPressRunnable, so every pending callback goes.
        longPressHandler.removeCallbacksAndMessages(null)
        // When the activity is finishing, speech and movement are stopped at pause rather than
        // waiting for view teardown.
        if (activity!!.isFinishing) destroy()
    }

    override fun onStop() {
        super.onStop()
        robot.removeOnGoToLocationStatusChangedListener(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Safe to reach after onPause already ran it, because destroy() returns early once
        // isDestroyed is set.
        destroy()
        holdingDelayHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Idempotent teardown. It cancels the tap-reset timer, stops speech and halts the robot.
     */
    private fun destroy() {
        if (isDestroyed) return
        clickCountHandler.removeCallbacksAndMessages(null)
        SoundPlayer.shared.stop()
        robot.stopMovement()
        isDestroyed = true
    }

    /**
     * Called with the utterance id passed to speak. Only the STOP, RUN and RETURN ids re-enable
     * the walk button. The update runs on the UI thread because it touches a view.
     */
    override fun onDone(id: String) {
        if (isStop) return
        activity!!.runOnUiThread {
            if (id == Status.STOP.toString() || id == Status.RUN.toString() || id == Status.RETURN.toString()) {
                requireView().button_walker_walk.isEnabled = true
            }
        }
    }

    /**
     * Progress statuses are ignored. COMPLETE either advances the patrol or, in return mode, fades
     * out to the ready screen. ABORT resends the last goal unless stopped or expected from a
     * pause. Any other status does nothing.
     */
    override fun onGoToLocationStatusChanged(location: String, status: String, descriptionId: Int, description: String) {
        Logger.i("onGoToLocationStatusChanged1 $location $status $descriptionId $description")
        if (status == LocationStatus.DETECTED.value ||
                status == LocationStatus.CALCULATING.value ||
                status == LocationStatus.GOING.value) {
            return
        }

        if (status == LocationStatus.COMPLETE.value) {
            if (returnLocation.isEmpty()) {
                runLocations()

            } else {
                stopEmotion()
            }
            return
        }

        if (status == LocationStatus.ABORT.value) {
            if (isStop) return
            if (isCancelMode) {
                // Consumes the one ABORT caused by pausing; later ABORTs retry again.
                isCancelMode = false
            } else {
                robot.goTo(retryLocation)
            }
        }
    }

    /**
     * Advances locationIndex, wrapping to 0 after the last entry. For example, with three
     * locations lastIndex is 2, so index 2 goes back to 0. On each wrap with Device.isLowEnergy
     * set, the screen switches to the ready fragment and no goal is sent.
     */
    private fun runLocations() {
        if (isDestroyed) return

        if (locationIndex >= locations.lastIndex) {
            locationIndex = 0
            if (Device.isLowEnergy) {
                (activity as WalkerActivity).navigateToFragment(WalkerActivity.FragmentId.WALKER_READY_FRAGMENT.id)
                return
            }

        } else {
            locationIndex++
        }

        if (isStop) return

        // Patrol goals are sent only outside return mode, lower-cased and kept in retryLocation
        // for ABORT retries.
        if (returnLocation.isEmpty()) {
            val location = locations[locationIndex]
                    .toLowerCase()
            retryLocation = location
            robot.goTo(retryLocation)
        }
    }

    /**
     * Runs when the three-second hold fires while paused. It switches to return mode, which leaves
     * the paused state.
     */
    private fun onProductIconLongPress() {
        if (isDestroyed) {
            Logger.d("isDestroyed")
            return
        }

        requireView().button_walker_walk.isEnabled = false
        gifFromResource.stop()
        gifFromResource.recycle()
        requireView().imageView_walker_eye_emotion.animate().cancel()
        // From here on, COMPLETE ends the screen and runLocations sends no goal.
        returnLocation = Device.baseLocation
        gifFromResource = GifDrawable(resources, R.drawable.smile_animation)
        requireView().imageView_walker_eye_emotion.setImageDrawable(gifFromResource)

        isSecondPress = false

        SoundPlayer.shared.speak(
                getString(R.string.walkerFragment_return),
                TextToSpeech.QUEUE_FLUSH,
                null
        )

        // goTo is sent after 500 ms through holdingDelayHandler, so a stop event can still cancel
        // it.
        goLocation(returnLocation, 500)
    }

    /**
     * The eye buttons show only when both the Bluetooth service preference and actionButtonEnable
     * are on. The walk button follows actionButtonEnable alone.
     */
    private fun checkActionButton() {
        if (GoBotTemi.getPreferenceAsBoolean(R.string.pref_bluetooth_service_key, R.bool.pref_bluetooth_service_def)) {
            val visibility = if (actionButtonEnable) View.VISIBLE else View.GONE

            requireView().button_walker_left_eye.visibility = visibility
            requireView().button_walker_right_eye.visibility = visibility
        } else {
            requireView().button_walker_left_eye.visibility = View.GONE
            requireView().button_walker_right_eye.visibility = View.GONE
        }


        requireView().button_walker_walk.visibility = if (actionButtonEnable) View.VISIBLE else View.GONE
    }

    /**
     * Fades the eye to transparent over fadeDuration, then hides it, stops the GIF and opens the
     * ready fragment.
     */
    private fun stopEmotion() {
        if (isDestroyed) return

        requireView().imageView_walker_eye_emotion?.animate()?.run {
            alpha(0f)
            duration = fadeDuration
            start()
            setListener(object : AnimatorListener() {
                override fun onAnimationEnd(animation: Animator?) {
                    super.onAnimationEnd(animation)
                    requireView().imageView_walker_eye_emotion.visibility = View.INVISIBLE
                    gifFromResource.stop()
                    (activity as WalkerActivity).navigateToFragment(WalkerActivity.FragmentId.WALKER_READY_FRAGMENT.id)
                }
            })
        }
    }

    /**
     * The parameter shadows the field of the same name. isStop is checked when the request is
     * posted, and pending posts are removed when a stop event arrives.
     */
    private fun goLocation(returnLocation: String, delay: Long) {
        if (isStop) return
        holdingDelayHandler.postDelayed(
                {
                    val location = returnLocation
                            .toLowerCase()
                    retryLocation = location
                    robot.goTo(retryLocation)
                },
                delay
        )
    }

    /**
     * Delivered on a background thread, so all work moves to the UI thread. isStop true halts the
     * robot and shows the dizzy GIF. False resumes whichever mode was active before.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onMessageEvent(event: BluetoothService.Event.StopTask) {
        activity!!.runOnUiThread {
            SoundPlayer.shared.stop()
            gifFromResource.stop()
            gifFromResource.recycle()
            requireView().imageView_walker_eye_emotion.animate().cancel()

            isStop = event.isStop

            if (event.isStop) {
                SoundPlayer.shared.speak(
                        getString(R.string.trip_message),
                        TextToSpeech.QUEUE_FLUSH,
                        null
                )
                gifFromResource = GifDrawable(resources, R.drawable.dizzy_animation)
                requireView().imageView_walker_eye_emotion.setImageDrawable(gifFromResource)

                // Drops any pending delayed goTo from goLocation before stopping the robot.
                holdingDelayHandler.removeCallbacksAndMessages(null)
                robot.stopMovement()
                requireView().button_walker_walk.isEnabled = false
                // A running patrol steps back so the release walks to the interrupted stop again;
                // a paused one already stepped back when it was paused.
                if (!isSecondPress) {
                    locationIndex = if (locationIndex != 0) locationIndex - 1 else locations.lastIndex
                }
                return@runOnUiThread
            }

            // On release: a running patrol continues, a paused one stays paused with the button
            // enabled, and return mode re-sends the trip home after 1500 ms.
            if (returnLocation.isEmpty()) {
                requireView().button_walker_walk.isEnabled = true

                if (isSecondPress) {
                    gifFromResource = GifDrawable(resources, R.drawable.general_animation)
                    requireView().imageView_walker_eye_emotion.setImageDrawable(gifFromResource)
                } else {
                    gifFromResource = GifDrawable(resources, R.drawable.smile_animation)
                    requireView().imageView_walker_eye_emotion.setImageDrawable(gifFromResource)

                    runLocations()
                }

            } else {
                gifFromResource = GifDrawable(resources, R.drawable.smile_animation)
                requireView().imageView_walker_eye_emotion.setImageDrawable(gifFromResource)
                goLocation(returnLocation, 1500)
            }
        }
    }

    /**
     * A null or empty argument leaves returnLocation empty, so the fragment starts patrolling; any
     * other value starts it in return mode.
     */
    companion object {
        @JvmStatic
        fun newInstance(returnLocation: String? = ""): WalkerFragment {
            return WalkerFragment().apply {
                returnLocation?.let {
                    this.returnLocation = it
                }
            }
        }
    }
}
