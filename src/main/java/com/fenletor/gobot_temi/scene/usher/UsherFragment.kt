/*
 * Runs a robot usher session as a step machine: usherStep() starts the action for the current step
 * value and then increments it. The callback that ends each action calls usherStep() again: a
 * fade-out after arrival at a location, a description animation's end, a finished promotion video,
 * or a spoken message's done callback. When navigation aborts, the robot speaks a message and then
 * retries the last target. EventBus events, received only between onResume and onPause, can switch
 * the flow to a cancel-and-return path or hold it while the tripped flag isStop is set. The flags
 * isCancel, isStop and isDestroyed make callbacks that arrive after leaving the screen or during a
 * trip do nothing.
 */
package com.fenletor.gobot_temi.scene.usher

import android.animation.Animator
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.speech.tts.TextToSpeech
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.VideoView

import androidx.fragment.app.Fragment

import com.orhanobut.logger.Logger
import com.robotemi.sdk.Robot
import com.robotemi.sdk.listeners.OnGoToLocationStatusChangedListener
import com.fenletor.gobot_temi.GoBotTemi
import com.fenletor.gobot_temi.R
import com.fenletor.gobot_temi.model.UsherLocationResponse
import com.fenletor.gobot_temi.mqtt.MQTTManager
import com.fenletor.gobot_temi.other.AnimatorListener
import com.fenletor.gobot_temi.other.BluetoothOnOff
import com.fenletor.gobot_temi.other.DataHelper
import com.fenletor.gobot_temi.other.LocationStatus
import com.fenletor.gobot_temi.other.RobotAction
import com.fenletor.gobot_temi.other.Utils
import com.fenletor.gobot_temi.service.BluetoothService
import com.fenletor.gobot_temi.sound.SoundPlayer

import kotlin.jvm.JvmStatic

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import pl.droidsonroids.gif.GifDrawable
import pl.droidsonroids.gif.GifImageView

/**
 * Each listener interface here is a place where the step flow continues: description animation
 * end, navigation status and speech completion.
 */
class UsherFragment : Fragment(),
    DescriptionView.Listener,
    OnGoToLocationStatusChangedListener,
    SoundPlayer.SoundProgressListener {
    /**
     * Duration in milliseconds of each eye and message fade, and also the delay before the return
     * trip starts.
     */
    private val fadeDuration = 500L
    private val robot = Robot.getInstance()
    /**
     * Current step value; the code treats this value plus one as the next step. It defaults to
     * USHER unless newInstance sets it.
     */
    private var step = Step.USHER.value
    /**
     * Last navigation target, lowercased; after an abort, the spoken message's done callback sends
     * the robot there again.
     */
    private var retryLocation = ""
    /**
     * Target for the RETURN step; newInstance sets it, the RETURN action replaces it when starting
     * at START, and a cancel event can replace it again.
     */
    private var returnLocation: String? = ""
    /**
     * Published to MQTT once, when the view is created.
     */
    private var robotState: MQTTManager.RobotState = MQTTManager.RobotState.WORKING
    /**
     * Lets destroy() do its work only once, although both onPause and onDestroyView call it.
     */
    private var isDestroyed = false
    /**
     * Set in onDestroyView; the next call to one of the view-changing helpers clears it and
     * returns without touching the view.
     */
    private var isCancel = false
    /**
     * True while the Bluetooth trip is active; animation, video, speech and navigation callbacks
     * then stop advancing the flow.
     */
    private var isStop = false
    /**
     * Every step reads it; onViewCreated assigns it from DataHelper when starting at START.
     */
    private lateinit var usherLocationResponse: UsherLocationResponse
    /**
     * Current eye GIF; a trip swaps in the dizzy animation and a reset swaps the smile back.
     */
    private lateinit var gifFromResource: GifDrawable

    companion object {
        @JvmStatic
        fun newInstance(step: Int, returnLocation: String? = "", robotState: MQTTManager.RobotState? = MQTTManager.RobotState.WORKING) = UsherFragment().apply {
            this.step = step
            // A null argument keeps the field's default instead of clearing it.
            if (returnLocation != null)
                this.returnLocation = returnLocation
            if (robotState != null)
                this.robotState = robotState
        }
    }

    // region Override Method
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_usher, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Loaded once and stopped at once, so the face stays still until startEmotion() resets it.
        gifFromResource = GifDrawable(resources, R.drawable.smile_animation)
        requireView().findViewById<GifImageView>(R.id.imageView_usher_eye_emotion).apply {
            setImageDrawable(gifFromResource)
        }.run {
            gifFromResource.stop()
        }
        if (step == Step.START.value) {
            // Without a download path the local file is used; otherwise the configured web service
            // URL is put directly in front of the path, with no separator added.
            val uri = with(DataHelper.promotionVideoDownloadPath) {
                if (this == null) DataHelper.promotionVideoFile
                else "${GoBotTemi.getPreferenceAsString(R.string.pref_webServiceUrl_key,R.string.pref_webServiceUrl_def)}${this}"
            }
            requireView().findViewById<VideoView>(R.id.videoView_usher_promotion).setVideoURI(Uri.parse(uri))
            requireView().findViewById<VideoView>(R.id.videoView_usher_promotion).setMediaController(null)

            // A null shared response leaves the lateinit field as it is.
            DataHelper.usherLocationResponse?.let {
                usherLocationResponse = it
            }
            // When a RETURN action is present, its location replaces the one passed to
            // newInstance.
            val returnLocationItem = usherLocationResponse.actions.firstOrNull { it.action == RobotAction.RETURN.value }
            if (returnLocationItem != null) {
                returnLocation = returnLocationItem.location
            }
        }

        // Publishes the robot state before the first step runs.
        MQTTManager.shared.publishCurrentState(robotState)
        usherStep()
    }

    override fun onStart() {
        super.onStart()
        // Paired with the removal in onStop, so navigation status arrives only while the fragment
        // is started.
        robot.addOnGoToLocationStatusChangedListener(this)
    }

    override fun onResume() {
        super.onResume()
        // Registered only while resumed, so cancel and trip events sent while paused never reach
        // this screen.
        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
        // When the activity is finishing, sound, movement and shared usher data are cleared here
        // rather than waiting for onDestroyView.
        if (activity!!.isFinishing) {
            destroy()
        }
    }

    override fun onStop() {
        super.onStop()
        robot.removeOnGoToLocationStatusChangedListener(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Set first, so that one callback arriving during teardown returns from its helper without
        // acting.
        isCancel = true
        destroy()
        cancelTask()
        gifFromResource.recycle()
        requireView().findViewById<VideoView>(R.id.videoView_usher_promotion).suspend()
    }
    // endregion

    // region Private Method

    private fun destroy() {
        if (isDestroyed) return
        SoundPlayer.shared.stop()
        robot.stopMovement()
        // Cleared so that a later usher session does not reuse this session's response.
        DataHelper.usherLocationResponse = null
        DataHelper.changeUsherInit = null
        isDestroyed = true
    }

    override fun onAnimationEnd() {
        // While tripped, a finished description must not advance the flow; the reset handler
        // resumes it.
        if (isStop) return
        when (step) {
            // A cancel has already taken over, and its own message drives the next step.
            Step.CANCEL.value -> Unit
            else -> {
                usherStep()
            }
        }
    }

    override fun onDone(id: String) {
        if (isStop) return
        // Moved to the UI thread because the work touches views and the robot.
        activity!!.runOnUiThread {
            when (id) {
                // The enjoy-the-meal message finished, so the step after MESSAGE runs.
                Step.MESSAGE.toString() -> {
                    usherStep()
                }
                // The abort message finished: the face shows again and the last target is retried,
                // and arrival then continues the flow as usual.
                LocationStatus.DETECTED.value -> {
                    startEmotion()
                    robot.goTo(retryLocation)
                }
                // The cancel message finished, so the flow jumps to RETURN, which heads to the
                // location the cancel event set.
                Step.CANCEL.toString() -> {
                    step = Step.RETURN.value
                    usherStep()
                }
            }
        }
    }

    // region OnGoToLocationStatusChangedListener
    override fun onGoToLocationStatusChanged(
        location: String,
        status: String,
        descriptionId: Int,
        description: String
    ) {
        Logger.i("onGoToLocationStatusChanged $location $status $descriptionId $description")
        when (status) {
            // Intermediate statuses change nothing.
            LocationStatus.DETECTED.value, LocationStatus.CALCULATING.value, LocationStatus.GOING.value -> return
            // On arrival, stopEmotion() fades the face out, and the end of that fade runs
            // usherStep() for the step already advanced to.
            LocationStatus.COMPLETE.value -> {
                SoundPlayer.shared.stop()
                stopEmotion()
            }
            LocationStatus.ABORT.value -> {
                if (isStop) return
                // Skipped during a cancel and while speech is playing, so an abort reported
                // mid-message does not restart it; the message's done callback, with id DETECTED,
                // retries retryLocation.
                if (step != Step.CANCEL.value && !SoundPlayer.shared.isSpeaking()) {
                        showMessage(DataHelper.getLabel("apps.text.usher.calculating.msg"), LocationStatus.DETECTED.value, DataHelper.getLabel("apps.text.usher.calculating.bigtext"))
                }
            }
        }
    }

    /**
     * Example: in FOLLOW the robot is sent to the GO location and step becomes the next value at
     * once; arrival calls stopEmotion(), and the end of its fade-out calls usherStep() to run that
     * next step.
     */
    private fun usherStep() {
        Logger.d("Step: $step")
        when (step) {
            Step.START.value -> {
                startEmotion()
                // Without a READY action the robot stays where it is, and the fade-out alone moves
                // on to the next step.
                usherLocationResponse.actions.firstOrNull { it.action == RobotAction.READY.value }?.let {
                    retryLocation = it.location.toLowerCase()
                    robot.goTo(it.location.toLowerCase())
                } ?: run {
                    stopEmotion()
                }
            }
            Step.USHER.value -> {
                // A label containing <#> gets the ticket number in its place; otherwise the number
                // is put in front. With ticket 12, "Guest <#>" gives "Guest 12" and " guest" gives
                // "12 guest".
                val customer = with(DataHelper.getLabel("apps.text.usher.customer")) {
                    if (contains("<#>")) replace("<#>", usherLocationResponse.ticketNumber)
                    else "${usherLocationResponse.ticketNumber}${this}"
                }
                // Same substitution, except that the table number is appended when the label has
                // no <#>: "Table " and 5 give "Table 5".
                val tableNumber = with(DataHelper.getLabel("apps.text.usher.following.msg")) {
                    if (contains("<#>")) replace("<#>", usherLocationResponse.tableNumber)
                    else this + usherLocationResponse.tableNumber
                }

                // The card is shown only when a GO action exists; the end of its animation then
                // runs the next step.
                usherLocationResponse.actions.firstOrNull { it.action == RobotAction.GO.value }?.let {
                    startDescriptionAnimation(customer, tableNumber, R.drawable.ico_temi, 1000L, usherLocationResponse.tableNumber)
                }
            }
            Step.FOLLOW.value -> {
                startEmotion()
                usherLocationResponse.actions.firstOrNull { it.action == RobotAction.GO.value }?.let {
                    retryLocation = it.location.toLowerCase()
                    robot.goTo(it.location.toLowerCase())
                }
            }
            Step.SIT.value -> {
                val customer = with(DataHelper.getLabel("apps.text.usher.customer")) {
                    if (contains("<#>")) replace("<#>", usherLocationResponse.ticketNumber)
                    else "${usherLocationResponse.ticketNumber}${this}"
                }
                val sit = DataHelper.getLabel("apps.text.usher.sitdown.msg")
                startDescriptionAnimation(customer, sit, R.drawable.ico_table, 3000L)
            }
            Step.PLAY_VIDEO.value -> {
                // With no downloaded video, the step is advanced here and the next step runs at
                // once; returning skips the shared increment, which that nested call already made.
                if (DataHelper.promotionVideoDownloadPath.isNullOrEmpty()) {
                    step += 1
                    usherStep()
                    return
                }
                playPromotion()
            }
            Step.MESSAGE.value -> {
                showMessage(DataHelper.getLabel("apps.text.usher.enjoythemeal.msg"), Step.MESSAGE.toString())
            }
            Step.RETURN.value -> {
                startEmotion()
                // Waits one fade duration, so the face is fading in before the robot moves off.
                Handler().apply {
                    postDelayed({
                        removeCallbacks(null)
                        // A screen left (or tripped) meanwhile has stopped the robot; it stays so.
                        if (isDestroyed || isStop) return@postDelayed
                        // With no return location the robot stays put, and nothing in this method
                        // advances the flow.
                        if (returnLocation?.isNotEmpty() == true) {
                            retryLocation = returnLocation!!.toLowerCase()
                            robot.goTo(returnLocation!!.toLowerCase())
                        }
                    }, fadeDuration)
                }
            }
            // Hands control back to the activity's main usher screen; the cast requires
            // UsherActivity to host this fragment.
            Step.COMPLETE.value -> {
                (activity as UsherActivity).navigateToFragment(UsherActivity.FragmentId.USHER_MAIN_FRAGMENT.id)
            }
            // Returns before the increment so step stays CANCEL; the message's done callback then
            // moves to RETURN.
            Step.CANCEL.value -> {
                showMessage(DataHelper.getLabel("apps.text.usher.cancel.msg"), Step.CANCEL.toString())
                return
            }
        }
        // Runs synchronously right after the step's action starts, so it always comes before that
        // action's callback.
        step += 1
    }

    /**
     * Consumes a pending isCancel: the first call after the view is destroyed does nothing, and
     * the same pattern guards each helper below.
     */
    private fun startDescriptionAnimation(title: String, subTitle: String, image: Int, duration: Long = 1000L, tableNumber: String? = "") {
        if (isCancel) {
            isCancel = false
            return
        }
        if (isCancel) return
        requireView().findViewById<DescriptionView>(R.id.viewGroup_usher_description).apply {
            reset()
            setDescriptionInfo(title, subTitle, image, duration)
        }.run {
            // The message text is hidden and made transparent, so only the card is visible.
            requireView().findViewById<TextView>(R.id.textView_usher_message).apply {
                visibility = View.INVISIBLE
                alpha = 0f
            }
        }.run {
            // The description is shown and animated 200 ms after reset(); isStop is re-checked
            // because a trip may arrive in between, and isDestroyed because the screen may be left.
            Handler().apply {
                postDelayed({
                    removeCallbacks(null)
                    if (!isStop && !isDestroyed) {
                        requireView().findViewById<DescriptionView>(R.id.viewGroup_usher_description).apply {
                            visibility = View.VISIBLE
                        }.run {
                            requireView().findViewById<DescriptionView>(R.id.viewGroup_usher_description).startAnimation(this@UsherFragment)
                        }
                        // Title then subtitle, with no listener; the animation end, not speech,
                        // drives the flow.
                        SoundPlayer.shared.speak(title, TextToSpeech.QUEUE_FLUSH, null)
                        SoundPlayer.shared.speak(subTitle, TextToSpeech.QUEUE_ADD, null)
                    }
                }, 200L)
            }
        }
    }

    /**
     * It does not check isStop, so the trip handler can use it to show the dizzy face.
     */
    private fun startEmotion() {
        if (isCancel) {
            isCancel = false
            return
        }
        if (isCancel) return
        requireView().findViewById<DescriptionView>(R.id.viewGroup_usher_description).visibility = View.INVISIBLE
        requireView().findViewById<TextView>(R.id.textView_usher_message).visibility = View.INVISIBLE
        requireView().findViewById<VideoView>(R.id.videoView_usher_promotion).visibility = View.INVISIBLE
        requireView().findViewById<TextView>(R.id.textView_usher_message).alpha = 0f
        // Restarts the GIF from its first frame before the fade-in.
        gifFromResource.reset()
        requireView().findViewById<GifImageView>(R.id.imageView_usher_eye_emotion)?.apply {
            visibility = View.VISIBLE
        }?.run {
            this.animate()
        }?.run {
            alpha(1f)
            setDuration(fadeDuration)
            start()
            // Clears any end listener left over from stopEmotion(), so the end of this fade-in
            // runs no step.
            setListener(null)
        }
    }

    /**
     * Arrival at a location and a trip reset both reach the next step through this fade-out's end
     * listener.
     */
    private fun stopEmotion() {
        if (isCancel) {
            isCancel = false
            return
        }
        if (isCancel) return
        // While tripped the flow is held; the reset handler calls this again after clearing
        // isStop.
        if (isStop) return
        requireView().findViewById<GifImageView>(R.id.imageView_usher_eye_emotion)?.run {
            this.animate()
        }?.run {
            alpha(0f)
            setDuration(fadeDuration)
            start()
            setListener(object : AnimatorListener() {
                override fun onAnimationEnd(animation: Animator?) {
                    super.onAnimationEnd(animation)
                    // A trip can arrive during the 500 ms fade; the trip handler also drops this
                    // listener.
                    if (isStop) return
                    requireView().findViewById<GifImageView>(R.id.imageView_usher_eye_emotion).apply {
                        visibility = View.INVISIBLE
                    }
                    gifFromResource.stop()
                    usherStep()
                }
            })
        }
    }
    /**
     * bigText and the big text size are passed to Utils.setFontSizeForPath to build the displayed
     * text.
     */
    private fun showMessage(msg: String, utteranceId: String, bigText: String = "") {
        if (isCancel) {
            isCancel = false
            return
        }
        if (isCancel) return
        requireView().findViewById<DescriptionView>(R.id.viewGroup_usher_description).apply {
            visibility = View.INVISIBLE
        }
        requireView().findViewById<GifImageView>(R.id.imageView_usher_eye_emotion).apply {
            visibility = View.INVISIBLE
        }
        requireView().findViewById<VideoView>(R.id.videoView_usher_promotion).apply {
            visibility = View.INVISIBLE
        }
        gifFromResource.stop()
        requireView().findViewById<TextView>(R.id.textView_usher_message)?.run {
            // Passing this fragment as the listener is how onDone() learns, by utteranceId, which
            // message ended.
            SoundPlayer.shared.speak(msg, TextToSpeech.QUEUE_FLUSH, utteranceId, this@UsherFragment)
            requireView().findViewById<TextView>(R.id.textView_usher_message).apply {
                text =
                    Utils.setFontSizeForPath(msg, bigText, resources.getDimensionPixelSize(R.dimen.usher_message_bigText_textSize))
                visibility = View.VISIBLE
            }
        }?.run {
            this.animate()
        }?.run {
            alpha(1f)
            setDuration(fadeDuration)
            start()
            setListener(null)
        }
    }

    /**
     * The completion listener hides the video and, unless tripped or cancelled, runs the next
     * step.
     */
    private fun playPromotion() {
        if (isCancel) {
            isCancel = false
            return
        }
        if (isCancel) return
        requireView().findViewById<DescriptionView>(R.id.viewGroup_usher_description).apply {
            visibility = View.INVISIBLE
        }
        requireView().findViewById<GifImageView>(R.id.imageView_usher_eye_emotion).apply {
            visibility = View.INVISIBLE
        }
        requireView().findViewById<TextView>(R.id.textView_usher_message).apply {
            visibility = View.INVISIBLE
            alpha = 0f
        }
        requireView().findViewById<VideoView>(R.id.videoView_usher_promotion).apply {
            visibility = View.VISIBLE
        }.apply {
            // Plays the URI set in onViewCreated, which is set only when the fragment started at
            // START.
            start()
        }.run {
            setOnCompletionListener {
                it.stop()
                requireView().findViewById<VideoView>(R.id.videoView_usher_promotion).apply {
                    visibility = View.INVISIBLE
                }
                if (isStop) return@setOnCompletionListener
                when (step) {
                    // During a cancel, the cancel message drives the flow instead.
                    Step.CANCEL.value -> return@setOnCompletionListener
                    else -> {
                        usherStep()
                    }
                }
            }
        }
    }
    // endregion

    // region Observer
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onMessageEvent(event: MQTTManager.Event.CancelTask) {
        // Subscribers run on a background thread, so the views and robot calls are moved to the UI
        // thread.
        activity!!.runOnUiThread {
            // Acts only when the event has a RETURN action whose lowercased location equals one of
            // the robot's saved location names; otherwise it only logs.
            event.actionResponse.actions.firstOrNull { it.action == RobotAction.RETURN.value }?.let { item ->
                // Only return to a location saved on the robot
                getSavedLocations().firstOrNull {
                    it == item.location.toLowerCase()
                }?.let {
                    SoundPlayer.shared.stop()
                    // Set before anything is stopped, so the callbacks those stops cause see a
                    // cancel in progress and do not advance.
                    step = Step.CANCEL.value
                    robot.stopMovement()
                    cancelTask()
                    // Stored without lowercasing; the RETURN step lowercases it before navigating.
                    returnLocation = item.location
                    MQTTManager.shared.publishCurrentState(MQTTManager.RobotState.CANCELING)
                    // Runs CANCEL, which speaks the cancel message; that message's done callback
                    // moves to RETURN.
                    usherStep()
                } ?: run {
                    Logger.i("No ${item.location} Location")
                }
            } ?: run {
                Logger.i("No Return Location")
            }
        }
    }

    /**
     * Handles a Bluetooth trip (isStop true) and its reset (isStop false).
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onMessageEvent(event: BluetoothService.Event.StopTask) {
        activity!!.runOnUiThread {
            SoundPlayer.shared.stop()
            // The old GIF is released because both branches below replace it.
            gifFromResource.stop()
            gifFromResource.recycle()
            // The fade's end listener is dropped first: cancelling would otherwise run it before
            // isStop is set, and the flow would advance despite the trip.
            requireView().findViewById<GifImageView>(R.id.imageView_usher_eye_emotion).apply {
                animate().setListener(null).cancel()
            }
            // Set only after the fade listener is dropped; on reset it becomes false, which lets
            // stopEmotion() below proceed.
            isStop = event.isStop
            if (event.isStop) {
                // BLE is tripped
                SoundPlayer.shared.speak(DataHelper.getLabel("apps.text.trip.msg"), TextToSpeech.QUEUE_FLUSH, null)
                gifFromResource = GifDrawable(resources, R.drawable.dizzy_animation)
                requireView().findViewById<GifImageView>(R.id.imageView_usher_eye_emotion).setImageDrawable(
                    gifFromResource
                )
                robot.stopMovement()
                // Reports the trip to the broker; the reset branch reports OFF.
                MQTTManager.shared.publishMessageToBroker(MQTTManager.bluetoothTrippedTopic, BluetoothOnOff.ON.value)
                requireView().findViewById<VideoView>(R.id.videoView_usher_promotion).stopPlayback()
                requireView().findViewById<DescriptionView>(R.id.viewGroup_usher_description).cancelAnimation()
                // Shows the dizzy face, since startEmotion() ignores isStop.
                startEmotion()
            } else {
                // BLE reset
                gifFromResource = GifDrawable(resources, R.drawable.smile_animation)
                requireView().findViewById<GifImageView>(R.id.imageView_usher_eye_emotion).setImageDrawable(
                    gifFromResource
                )
                MQTTManager.shared.publishMessageToBroker(MQTTManager.bluetoothTrippedTopic, BluetoothOnOff.OFF.value)
                // Steps back one because usherStep() had already advanced past the interrupted
                // step. stopEmotion's fade-out end then calls usherStep() to run that step again.
                // CANCEL never advanced, so it runs again as it is.
                if (step != Step.CANCEL.value) step -= 1
                stopEmotion()
            }
        }
    }
    // endregion

    private fun getSavedLocations() = robot.locations.toTypedArray()

    /**
     * Stops only visuals (GIF, video, animations); sound and movement are stopped by the callers.
     * The fade's end listener is dropped first, so cancelling runs no further step.
     */
    private fun cancelTask(){
        gifFromResource.stop()
        requireView().findViewById<VideoView>(R.id.videoView_usher_promotion).stopPlayback()
        requireView().findViewById<GifImageView>(R.id.imageView_usher_eye_emotion).apply {
            animate().setListener(null).cancel()
        }
        requireView().findViewById<DescriptionView>(R.id.viewGroup_usher_description).cancelAnimation()
    }
    // endregion

}
