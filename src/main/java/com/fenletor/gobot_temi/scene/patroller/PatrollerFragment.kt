/*
 * Drives the robot through a patrol route one saved location at a time, or to a single return
 * location, while an animated face shows on screen. The robot's go-to status callback moves the
 * route forward on COMPLETE and sends the last target again on ABORT. The flags isStop,
 * isCancelMode and isDestroyed decide whether each of those steps runs. EventBus events from MQTT
 * (cancel task) and from the Bluetooth trip sensor (stop or resume) change the target or pause the
 * patrol. Ten quick taps on the face show or hide debug buttons that post Bluetooth power
 * commands.
 */
package com.fenletor.gobot_temi.scene.patroller

import android.animation.Animator
import android.os.Bundle
import android.os.Handler
import android.speech.tts.TextToSpeech
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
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
import com.fenletor.gobot_temi.other.BluetoothOnOff
import com.fenletor.gobot_temi.other.BluetoothStatus
import com.fenletor.gobot_temi.other.DataHelper
import com.fenletor.gobot_temi.other.Device
import com.fenletor.gobot_temi.other.LocationStatus
import com.fenletor.gobot_temi.other.RobotAction
import com.fenletor.gobot_temi.service.BluetoothService
import com.fenletor.gobot_temi.sound.SoundPlayer

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import pl.droidsonroids.gif.GifDrawable
import pl.droidsonroids.gif.GifImageView

class PatrollerFragment : Fragment(), OnGoToLocationStatusChangedListener {

    /**
     * Window in milliseconds, counted from the first tap of a burst, in which ten taps on the face
     * toggle the debug buttons.
     */
    private val CLICK_DELAY: Long = 5000
    private val robot: Robot = Robot.getInstance()

    private var clickCount = 0
    private var actionButtonEnable = false

    private var isStop = false
    private val fadeDuration = 500L

    private lateinit var patrolRoutes: ArrayList<String>
    /**
     * Lowercased name last passed to robot.goTo; it is sent again when the robot reports ABORT.
     */
    private var retryLocation = ""
    /**
     * When non-empty, the fragment goes only to this location and, on COMPLETE, fades out to the
     * ready fragment instead of moving on to the next patrol stop.
     */
    private var returnLocation = ""
    /**
     * Index into patrolRoutes of the current target; -1 means none yet, so the first
     * patrollerLocations call moves it to 0.
     */
    var locationIndex = -1

    /**
     * Set when a cancel task stops movement itself, so that the next ABORT is dropped once instead
     * of being retried.
     */
    private var isCancelMode = false
    /**
     * Makes destroy run at most once, since both onPause (when finishing) and onDestroyView call
     * it.
     */
    private var isDestroyed = false

    val clickCountHandler = Handler()
    /**
     * Holds the delayed goTo posted by goLocation, so a trip event or view destruction can drop it
     * before it runs.
     */
    private val holdingDelayHandler = Handler()

    private var robotState = MQTTManager.RobotState.WORKING

    private lateinit var gifFromResource : GifDrawable

    companion object {
        /**
         * @param returnLocation store return location
         * @param robotState store robot state, default : WORKING
         */
        @JvmStatic
        fun newInstance(returnLocation: String? = "", robotState: MQTTManager.RobotState? = MQTTManager.RobotState.WORKING) = PatrollerFragment().apply {
            // A null argument leaves the field at its declared default.
            returnLocation?.let { this.returnLocation = it }
            robotState?.let { this.robotState = it }
        }
    }

    private fun getSavedLocations(): Array<String>{
        // Names of the robot's saved map locations; used to check that a requested return location
        // exists.
        return robot.locations.toTypedArray()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_patroller, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        gifFromResource = GifDrawable(resources, R.drawable.smile_animation)
        requireView().findViewById<GifImageView>(R.id.imageView_patroller_eye_emotion)!!.setImageDrawable(gifFromResource)

        init()

        // Published after init so the broker learns the state once movement has been requested.
        MQTTManager.shared.publishCurrentState(robotState)

        //test bluetooth debugging buttons
        requireView().findViewById<Button>(R.id.button_patroller_left_eye).setOnClickListener {
            // Sends the opposite of the current 5V flag: OFF_5V if Device.ON_5v is true, otherwise
            // ON_5V.
            val bluetoothStatus = if (Device.ON_5v) BluetoothStatus.OFF_5V.outputValue else BluetoothStatus.ON_5V.outputValue
            EventBus.getDefault().post(MQTTManager.Event.BluetoothDebugTask(bluetoothStatus))
            Toast.makeText(activity, bluetoothStatus, Toast.LENGTH_SHORT).show()
        }

        requireView().findViewById<Button>(R.id.button_patroller_right_eye).setOnClickListener {
            val bluetoothStatus = if (Device.ON_12v) BluetoothStatus.OFF_12V.outputValue else BluetoothStatus.ON_12V.outputValue
            EventBus.getDefault().post(MQTTManager.Event.BluetoothDebugTask(bluetoothStatus))
            Toast.makeText(activity, bluetoothStatus, Toast.LENGTH_SHORT).show()
        }

        // The saved debug-button choice is read only when the Bluetooth service preference is on;
        // otherwise actionButtonEnable stays false.
        if (GoBotTemi.getPreferenceAsBoolean(R.string.pref_bluetooth_service_key, R.bool.pref_bluetooth_service_def)){
            actionButtonEnable = GoBotTemi.getPreferenceAsBoolean(R.string.pref_bluetooth_debug_buttons_key, R.bool.pref_bluetooth_debug_buttons_def)
        }

        checkActionButton()

        requireView().findViewById<GifImageView>(R.id.imageView_patroller_eye_emotion)!!.setOnClickListener {
            if (GoBotTemi.getPreferenceAsBoolean(R.string.pref_bluetooth_service_key, R.bool.pref_bluetooth_service_def)) {
                // The first tap of a burst schedules a reset. For example, nine taps followed by a
                // pause longer than five seconds bring the count back to 0, while a tenth tap
                // inside the window toggles the buttons.
                if (clickCount == 0) {
                    clickCountHandler.postDelayed({ clickCount = 0 }, CLICK_DELAY)
                }

                clickCount++

                if (clickCount >= 10) {
                    // Disables the face until the snackbar is dismissed, so further taps cannot
                    // start a new count in the meantime.
                    it.isEnabled = false

                    clickCount = 0
                    // Drops the pending reset, because the count has just been cleared by hand.
                    clickCountHandler.removeCallbacksAndMessages(null)

                    actionButtonEnable = !actionButtonEnable
                    GoBotTemi.setPreferenceAsBoolean(R.string.pref_bluetooth_debug_buttons_key, actionButtonEnable)

                    val msg = if (actionButtonEnable) { "Action Button Enable" } else { "Action Button Disable" }

                    val snackbar = Snackbar.make(view, msg, Snackbar.LENGTH_SHORT)
                    snackbar.addCallback(object : Snackbar.Callback() {
                        override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                            super.onDismissed(transientBottomBar, event)
                            // Re-enables taps and applies the new button visibility only once the
                            // message is gone.
                            requireView().findViewById<GifImageView>(R.id.imageView_patroller_eye_emotion)!!.isEnabled = true
                            checkActionButton()
                            snackbar.removeCallback(null)
                        }
                    })
                    snackbar.show()
                }
            }
        }
    }

    private fun init(){
        // With no return location the fragment patrols DataHelper.patrolRoutes; if that is null,
        // nothing starts and patrolRoutes stays uninitialized.
        if (returnLocation.isEmpty()) {
            DataHelper.patrolRoutes?.let {
                patrolRoutes = it
                patrollerLocations()
            }
        } else {
            goLocation(returnLocation, 0)
        }
    }

    /**
     * Buttons are visible only when both the Bluetooth service preference and actionButtonEnable
     * are true; every other case hides them.
     */
    internal fun checkActionButton(){
        if (GoBotTemi.getPreferenceAsBoolean(R.string.pref_bluetooth_service_key, R.bool.pref_bluetooth_service_def)) {
            if (actionButtonEnable) {
                requireView().findViewById<Button>(R.id.button_patroller_left_eye).visibility =
                    View.VISIBLE
                requireView().findViewById<Button>(R.id.button_patroller_right_eye).visibility =
                    View.VISIBLE
            } else {
                requireView().findViewById<Button>(R.id.button_patroller_left_eye).visibility =
                    View.GONE
                requireView().findViewById<Button>(R.id.button_patroller_right_eye).visibility =
                    View.GONE
            }
        } else {
            requireView().findViewById<Button>(R.id.button_patroller_left_eye).visibility = View.GONE
            requireView().findViewById<Button>(R.id.button_patroller_right_eye).visibility = View.GONE
        }
    }

    override fun onStart() {
        super.onStart()
        robot.addOnGoToLocationStatusChangedListener(this)
    }

    override fun onResume() {
        super.onResume()
        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
        // When the activity is finishing, cleanup runs here already instead of waiting for
        // onDestroyView.
        if (activity!!.isFinishing){
            destroy()
        }
    }

    override fun onStop() {
        super.onStop()
        robot.removeOnGoToLocationStatusChangedListener(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        destroy()
        holdingDelayHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Stops any pending tap reset, sound and movement, and clears the shared route so it is not
     * reused later.
     */
    private fun destroy(){
        if (isDestroyed){
            return
        }
        clickCountHandler.removeCallbacksAndMessages(null)
        SoundPlayer.shared.stop()
        robot.stopMovement()
        DataHelper.patrolRoutes = null

        isDestroyed = true
    }

    override fun onGoToLocationStatusChanged(
        location: String,
        status: String,
        descriptionId: Int,
        description: String
    ) {
        Logger.i("onGoToLocationStatusChanged $location $status $descriptionId $description")
        // Progress states need no action; only COMPLETE and ABORT change anything.
        when {
            status == LocationStatus.DETECTED.value ||
                    status == LocationStatus.CALCULATING.value ||
                    status == LocationStatus.GOING.value -> {
            }
            status == LocationStatus.COMPLETE.value -> {
                if (returnLocation.isNotEmpty()) {
                    stopEmotion()
                } else {
                    patrollerLocations()
                }
            }
            status == LocationStatus.ABORT.value -> {
                // While tripped, ABORT is ignored because the trip handler stopped the robot on
                // purpose.
                if (isStop){
                    return
                }

                if (isCancelMode){
                    isCancelMode = false
                } else {
                    // Any other abort is retried with the same lowercased target.
                    robot.goTo(retryLocation)
                }
            }
        }
    }

    /**
     * Moves to the next stop, wrapping at the end of the list. With three routes (lastIndex 2) the
     * index goes -1→0, 0→1, 1→2 and 2→0; on that wrap, low energy sends the app to the ready
     * fragment instead of starting another lap.
     */
    private fun patrollerLocations(){
        if (isDestroyed){
            return
        }

        if (locationIndex >= patrolRoutes.lastIndex) {
            locationIndex = 0

            if (Device.isLowEnergy){
                (activity as PatrollerActivity).navigateToFragment(PatrollerActivity.FragmentId.PATROLLER_READY_FRAGMENT.id)
                return
            }

        } else {
            locationIndex++
        }

        // The index has already moved at this point; the trip handler steps it back so that
        // resuming targets the same stop again.
        if (isStop){
            return
        }

        if (returnLocation.isEmpty()) {
            // Route names are lowercased before use, and the same value is kept for retries.
            retryLocation = patrolRoutes[locationIndex].toLowerCase()
            robot.goTo(patrolRoutes[locationIndex].toLowerCase())
        }
    }

    private fun stopEmotion(){
        if (isDestroyed){
            return
        }

        // Fades the face out over fadeDuration, then hides it, stops the GIF and switches to the
        // ready fragment.
        requireView().findViewById<GifImageView>(R.id.imageView_patroller_eye_emotion)?.let {
            val animator = it.animate()
            if (animator != null){
                animator.alpha(0f)
                animator.duration = fadeDuration
                animator.start()
                animator.setListener(object : AnimatorListener(){
                    override fun onAnimationEnd(animation: Animator?) {
                        super.onAnimationEnd(animation)
                        requireView().findViewById<GifImageView>(R.id.imageView_patroller_eye_emotion).visibility = View.INVISIBLE
                        gifFromResource.stop()
                        (activity as PatrollerActivity).navigateToFragment(PatrollerActivity.FragmentId.PATROLLER_READY_FRAGMENT.id)
                    }
                })
            }
        }
    }

    /**
     * Posts the goTo on holdingDelayHandler after delay milliseconds, so a trip event that clears
     * the handler can drop it before it runs.
     */
    private fun goLocation(returnLocation: String, delay: Long){

        if (isStop){
            return
        }

        holdingDelayHandler.postDelayed({
            retryLocation = returnLocation.toLowerCase()
            robot.goTo(returnLocation.toLowerCase())
        }, delay)
    }

    /**
     * handle cancel task event
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onMessageEvent(event: MQTTManager.Event.CancelTask) {
        // EventBus delivers this event on a background thread, so view changes and robot calls are
        // moved to the UI thread.
        activity!!.runOnUiThread {
            // The let block returns true whenever a RETURN action exists, even when its location
            // is unknown. So "No Return Location" is logged only when no RETURN action is found.
            if (event.actionResponse.actions.find { it.action == RobotAction.RETURN.value }?.let {
                    var savedLocation: String? = null
                    // savedLocation ends up non-null if any saved name equals the requested
                    // location after lowercasing.
                    getSavedLocations().forEach { location ->
                        if (location == it.location.toLowerCase()){
                            savedLocation = location
                            return@forEach
                        }
                    }

                    if (savedLocation == null){
                        Logger.i("No ${it.location} Location")
                        return@let true
                    }

                    // Stored as received; goLocation lowercases it when it sends the command.
                    returnLocation = it.location
                    // stopMovement below causes an ABORT, and this flag makes the status callback
                    // drop that one ABORT instead of retrying.
                    isCancelMode = true

                    robot.stopMovement()
                    SoundPlayer.shared.stop()

                    MQTTManager.shared.publishCurrentState(MQTTManager.RobotState.CANCELING)
                    // The 1.5 second delay gives the stop time to take effect before the new goTo
                    // is sent.
                    goLocation(returnLocation, 1500L)
                    true
                } == null) {
                Logger.i("No Return Location")
            }
        }
    }

    /**
     * handle trip sensor event
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onMessageEvent(event: BluetoothService.Event.StopTask) {
        activity!!.runOnUiThread {
            SoundPlayer.shared.stop()
            gifFromResource.stop()
            gifFromResource.recycle()
            // The old GIF is stopped and recycled and any fade is cancelled before the face is
            // replaced below.
            requireView().findViewById<GifImageView>(R.id.imageView_patroller_eye_emotion)!!.animate().cancel()

            isStop = event.isStop

            if (event.isStop){
                SoundPlayer.shared.speak(DataHelper.getLabel("apps.text.trip.msg"), TextToSpeech.QUEUE_FLUSH, null)

                gifFromResource = GifDrawable(resources, R.drawable.dizzy_animation)
                requireView().findViewById<GifImageView>(R.id.imageView_patroller_eye_emotion)!!.setImageDrawable(gifFromResource)

                holdingDelayHandler.removeCallbacksAndMessages(null)
                robot.stopMovement()

                MQTTManager.shared.publishMessageToBroker(MQTTManager.bluetoothTrippedTopic, BluetoothOnOff.ON.value)
                // Steps the index back one stop so that init's patrollerLocations moves it forward
                // to the same stop. For example, with three routes an index of 0 becomes 2, and
                // the next advance wraps it back to 0.
                locationIndex = if (locationIndex != 0) locationIndex - 1 else patrolRoutes.lastIndex
            } else {

                gifFromResource = GifDrawable(resources, R.drawable.smile_animation)
                requireView().findViewById<GifImageView>(R.id.imageView_patroller_eye_emotion)!!.setImageDrawable(gifFromResource)
                MQTTManager.shared.publishMessageToBroker(MQTTManager.bluetoothTrippedTopic, BluetoothOnOff.OFF.value)
                // Resuming restarts as on first creation: it patrols if returnLocation is empty,
                // otherwise it heads to the return location.
                init()
            }
        }
    }
}
