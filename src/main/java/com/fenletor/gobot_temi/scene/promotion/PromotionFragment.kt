/*
 * Runs a promotion on a temi robot: it rotates playlist images on a timer while walking the robot
 * through a list of locations, and it can also send the robot to a return location with an eye
 * animation before handing over to the ready fragment. init picks the mode from returnLocation,
 * which newInstance sets. When it is empty, init starts the image rotation and the walk; otherwise
 * it starts the return trip. Robot callbacks chain the legs: COMPLETE schedules the next leg or
 * ends the return trip, and ABORT re-sends retryLocation. The flags isStop, isCancel and
 * isCancelMode, plus three handlers, coordinate Bluetooth stops, MQTT cancel messages and
 * teardown.
 */
package com.fenletor.gobot_temi.scene.promotion

import android.animation.Animator
import android.os.Bundle
import android.os.Handler
import android.speech.tts.TextToSpeech
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.nostra13.universalimageloader.core.ImageLoader
import com.orhanobut.logger.Logger
import com.robotemi.sdk.Robot
import com.robotemi.sdk.listeners.OnDetectionStateChangedListener
import com.robotemi.sdk.listeners.OnGoToLocationStatusChangedListener
import com.fenletor.gobot_temi.GoBotTemi
import com.fenletor.gobot_temi.R
import com.fenletor.gobot_temi.model.OnChangeInit
import com.fenletor.gobot_temi.model.Playlist
import com.fenletor.gobot_temi.mqtt.MQTTManager
import com.fenletor.gobot_temi.other.AnimatorListener
import com.fenletor.gobot_temi.other.BluetoothOnOff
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

class PromotionFragment : Fragment(), OnDetectionStateChangedListener, OnGoToLocationStatusChangedListener {
    companion object {

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment PromotionFragment.
         */
        @JvmStatic
        fun newInstance(returnLocation:String? = "", robotState: MQTTManager.RobotState? = MQTTManager.RobotState.WORKING) =
            PromotionFragment().apply {
                // A null argument keeps the field default, either an empty string or WORKING. An
                // empty returnLocation makes init run the promotion instead of a return trip.
                if (returnLocation != null) {
                    this.returnLocation = returnLocation
                }

                if (robotState != null) {
                    this.robotState = robotState
                }

            }
    }


    private val fadeDuration: Long = 500
    private val robot = Robot.getInstance()
    /**
     * Set from a Bluetooth StopTask event. While it is true, detection callbacks, aborts, leg
     * scheduling and playlist rescheduling all return early.
     */
    private var isStop = false
    private var isDestroyed: Boolean = false
    /**
     * Set in onDestroyView. The next call to runPlayList, promotionLocations, startEmotion or
     * stopEmotion clears it and returns without doing anything, which suppresses one pending step.
     */
    private var isCancel: Boolean = false
    /**
     * Set when a cancel stops the robot, so the ABORT caused by that stop is not retried.
     */
    private var isCancelMode: Boolean = false
    private var returnLocation = ""
    /**
     * Last lowercased target sent to goTo. An ABORT re-sends it, and the low-energy check reads a
     * non-empty value as proof that a leg has already started.
     */
    private var retryLocation = ""
    private val imageLoader: ImageLoader = ImageLoader.getInstance()
    /**
     * goingDelayHandler holds the delayed next-leg posts. Handler() binds to the looper of the
     * thread that creates the fragment.
     */
    private val goingDelayHandler = Handler()
    /**
     * Drives the image rotation. startEmotion clears it.
     */
    private val playListDelayHandler = Handler()
    /**
     * Holds the delayed goTo for the return trip.
     */
    private val holdingDelayHandler = Handler()
    private lateinit var gifFromResource: GifDrawable
    var playListIndex = 0
    var locationIndex = 0
    /**
     * Rebuilt from robot.locations on every read, so it reflects locations saved on the robot at
     * that moment.
     */
    private val savedLocations: Array<String>
        get() = robot.locations.toTypedArray()
    private lateinit var playlist: ArrayList<Playlist>
    private lateinit var onChangeInit: OnChangeInit
    private lateinit var promotionLocations: ArrayList<String>
    private var robotState = MQTTManager.RobotState.WORKING

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_promotion, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The GIF is stopped right away, so the eye view holds its first frame until startEmotion
        // resets it.
        gifFromResource = GifDrawable(resources, R.drawable.smile_animation)
        val eyeEmotionImageView = requireView().findViewById<GifImageView>(R.id.imageView_promotion_eye_emotion)
        eyeEmotionImageView.setImageDrawable(gifFromResource)
        gifFromResource.stop()
        init()
        MQTTManager.shared.publishCurrentState(robotState)
    }

    /**
     * If DataHelper.playlist is null, this returns early and neither the rotation nor the walk
     * starts. Shuffling follows the randomPath and shufflePlay flags of the stored settings.
     */
    private fun init() {
        if (returnLocation.isEmpty()) {
            playlist = DataHelper.playlist ?: return
            DataHelper.changePromoterInit?.let {
                onChangeInit = it
                it.locations?.let { locations ->
                    promotionLocations = locations
                    if (it.randomPath == true) {
                        promotionLocations.shuffle()
                    }

                    // The first leg advances locationIndex before going anywhere. With locations
                    // [a, b, c], the first call moves the index from 0 to 1 and goes to b. With a
                    // single location, the index stays 0 and the robot goes to entry 0.
                    promotionLocations()
                }
                if (it.shufflePlay == true) {
                    playlist.shuffle()
                }

            }
            runPlayList()
        } else {
            // A return trip sends goTo with no delay.
            goLocation(returnLocation, 0)
        }
    }

    override fun onStart() {
        super.onStart()
        robot.addOnGoToLocationStatusChangedListener(this)
        robot.addOnDetectionStateChangedListener(this)
        if (returnLocation.isEmpty()) {
            // The welcome message is spoken only on a promotion start, not on a return trip.
            SoundPlayer.shared.speak(getString(R.string.usherFragment_welcome_message), TextToSpeech.QUEUE_FLUSH, null)
        }
    }

    override fun onResume() {
        super.onResume()
        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
        // When the activity is finishing, teardown runs here. The isDestroyed guard turns the
        // later call from onDestroyView into a no-op.
        if (activity!!.isFinishing) {
            destroy()
        }
    }

    override fun onStop() {
        super.onStop()
        robot.removeOnGoToLocationStatusChangedListener(this)
        robot.removeDetectionStateChangedListener(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // isCancel is set before the handlers are cleared. Any step that still runs after that
        // consumes the flag instead of acting.
        isCancel = true
        destroy()
        goingDelayHandler.removeCallbacksAndMessages(null)
        playListDelayHandler.removeCallbacksAndMessages(null)
        holdingDelayHandler.removeCallbacksAndMessages(null)
    }

    private fun destroy() {
        if (isDestroyed) {
            return
        }

        SoundPlayer.shared.stop()
        robot.stopMovement()

        // Clears only the settings this fragment walked: a promotion started since, whose fragment
        // replaces this one, keeps its own.
        if (::onChangeInit.isInitialized && DataHelper.changePromoterInit === onChangeInit) DataHelper.changePromoterInit = null
        isDestroyed = true
    }

    /**
     * State 0 during a promotion schedules the next leg after 5000 ms. State 2 cancels that
     * pending leg. Any other state does nothing.
     */
    override fun onDetectionStateChanged(state: Int) {
        Logger.i("onDetectionStateChanged $state")
        if (isStop) {
            return
        }
        when (state) {
            0 -> {
                if (returnLocation.isEmpty()) {
                    goingDelayHandler.postDelayed({
                        promotionLocations()
                    }, 5000)
                }
            }
            2 -> {
                goingDelayHandler.removeCallbacksAndMessages(null)
            }
        }
    }


    override fun onGoToLocationStatusChanged(location: String, status: String, descriptionId: Int, description: String) {
        Logger.i("onGoToLocationStatusChanged $location $status $descriptionId $description")
        // DETECTED, CALCULATING and GOING are progress reports and are ignored. Among the
        // remaining statuses, only COMPLETE and ABORT are acted on.
        if (status != LocationStatus.DETECTED.value && status != LocationStatus.CALCULATING.value && status != LocationStatus.GOING.value) {
            if (status == LocationStatus.COMPLETE.value) {
                if (returnLocation.isNotEmpty()) {
                    // The return trip has ended: fade the eyes out, which then navigates to the
                    // ready fragment.
                    stopEmotion()
                } else {
                    goingDelayHandler.postDelayed({ promotionLocations() }, 5000)
                }
            } else if (status == LocationStatus.ABORT.value) {
                if (isStop) {
                    return
                }

                // stopMovement() in the CancelTask handler produces an ABORT; this flag swallows
                // that one abort so it is not retried, then clears (the return trip clears it too).
                // Any other abort re-sends the last target.
                if (isCancelMode) {
                    isCancelMode = false
                } else {
                    robot.goTo(retryLocation)
                }
            }
        }
    }

    /**
     * Shows the image at playListIndex, then moves the index on, wrapping to 0 and reshuffling
     * past the end. With 3 items, index 2 shows item 2 and resets the index to 0. The index is
     * kept across a stop, so a later init resumes from the next image.
     */
    private fun runPlayList() {
        if (isCancel) {
            isCancel = false
            return
        }
        val image = requireView().findViewById<ImageView>(R.id.imageView_promotion_photo)
        image.visibility = View.VISIBLE
        // The image URL is the web-service base URL from preferences with the item's downloadPath
        // appended directly.
        imageLoader.displayImage(GoBotTemi.getPreferenceAsString(R.string.pref_webServiceUrl_key, R.string.pref_webServiceUrl_def) + playlist[playListIndex].downloadPath, requireView().findViewById<ImageView>(R.id.imageView_promotion_photo))
        // Duration is in seconds and belongs to the image just shown; a duration of 8 schedules the
        // next image in 8000 ms.
        val delay = playlist[playListIndex].duration.toLong() * 1000

        if (playListIndex >= playlist.lastIndex) {
            playListIndex = 0
            if (onChangeInit.shufflePlay == true) {
                playlist.shuffle()
            }
        } else {
            playListIndex++
        }

        if (isStop) {
            return
        }
        playListDelayHandler.postDelayed({
            runPlayList()
        }, delay)
    }

    /**
     * Advances locationIndex, wrapping past the last entry and optionally reshuffling, then sends
     * the robot to that entry. With [a, b, c] the legs go b, c, a; in low-energy mode, the next
     * call after reaching a hands over to the ready fragment.
     */
    private fun promotionLocations() {
        if (isCancel) {
            isCancel = false
            return
        }

        // In low-energy mode the walk ends after a full round, once a leg has reached entry 0 (with
        // one location, once it has been visited), and hands over to the ready fragment.
        if (Device.isLowEnergy && locationIndex == 0 && retryLocation.isNotEmpty()) {
            (activity as PromotionActivity).navigateToFragment(PromotionActivity.FragmentId.PROMOTION_READY_FRAGMENT.id)
            return
        }

        // With one location, lastIndex is 0, so the index stays 0 on every call.
        if (locationIndex >= promotionLocations.lastIndex) {
            locationIndex = 0
            if (onChangeInit.randomPath == true) {
                promotionLocations.shuffle()
            }
        } else {
            locationIndex++
        }

        if (isStop) {
            return
        }

        // Once a cancel has set returnLocation, a leg that was already pending still advances the
        // index but sends no goTo.
        promotionLocations[locationIndex].also { location ->
            if (returnLocation.isEmpty()) {
                Logger.i("actions location ${location.toLowerCase()}")
                retryLocation = location.toLowerCase()
                robot.goTo(location.toLowerCase())
            }
        }
    }

    /**
     * Hides the photo, stops the image rotation, rewinds the GIF and fades the eye view to full
     * opacity over fadeDuration. setListener(null) drops the end listener that stopEmotion
     * installs on the same view animator, so this fade-in does not navigate away.
     */
    private fun startEmotion() {
        if (isCancel) {
            isCancel = false
            return
        }

        val image = requireView().findViewById<ImageView>(R.id.imageView_promotion_photo)
        image.visibility = View.INVISIBLE
        playListDelayHandler.removeCallbacksAndMessages(null)
        gifFromResource.reset()

        val eyeEmotionImageView = requireView().findViewById<GifImageView>(R.id.imageView_promotion_eye_emotion)
        eyeEmotionImageView?.let {
            requireView().findViewById<GifImageView>(R.id.imageView_promotion_eye_emotion).visibility = View.VISIBLE
            it.animate()?.apply{
                alpha(1f)
                duration = fadeDuration
                start()
                setListener(null)
            }
        }
    }

    /**
     * Fades the eye view out over fadeDuration. When the fade ends, it hides the view, stops the
     * GIF and switches to the ready fragment.
     */
    private fun stopEmotion() {
        if (isCancel) {
            isCancel = false
            return
        }

        val eyeEmotionImageView = requireView().findViewById<GifImageView>(R.id.imageView_promotion_eye_emotion)
        eyeEmotionImageView?.let {
            it.animate()?.apply{
                alpha(0f)
                duration = fadeDuration
                start()
                setListener(object: AnimatorListener() {
                    override fun onAnimationEnd(animation: Animator?) {
                        super.onAnimationEnd(animation)
                        requireView().findViewById<GifImageView>(R.id.imageView_promotion_eye_emotion).visibility = View.INVISIBLE
                        gifFromResource.stop()
                        (activity as PromotionActivity).navigateToFragment(PromotionActivity.FragmentId.PROMOTION_READY_FRAGMENT.id)
                    }
                })
            }
        }
    }

    /**
     * The parameter shadows the field of the same name. The eyes appear at once, and goTo follows
     * after millis: 1500 ms from a cancel, 0 from init.
     */
    private fun goLocation(returnLocation: String, millis: Long) {
        if (isStop) {
            return
        }
        startEmotion()

        holdingDelayHandler.postDelayed({
            // Stored so an ABORT retries the same lowercased target. A stop that found the robot
            // standing reported no ABORT, so the flag set for it is cleared here.
            isCancelMode = false
            retryLocation = returnLocation.toLowerCase()
            robot.goTo(returnLocation.toLowerCase())
        }, millis)
    }

    /**
     * Delivered on a background thread, so all the work runs on the UI thread. Only a RETURN
     * action whose lowercased location exactly matches a saved location is acted on. For example,
     * "Lobby" matches the saved "lobby", and goTo later receives "lobby".
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onMessageEvent(event: MQTTManager.Event.CancelTask) {
        activity!!.runOnUiThread {
            val returnLocation = event.actionResponse.actions.firstOrNull { it.action == RobotAction.RETURN.value }
            if (returnLocation != null) {
                val location = savedLocations.firstOrNull { it == returnLocation.location.toLowerCase() }
                if (location == null) {
                    Logger.i("No ${returnLocation.location} Location")
                    return@runOnUiThread
                }

                // The field keeps the original case; goLocation lowercases it when it sends the
                // target.
                this.returnLocation = returnLocation.location
                isCancelMode = true
                robot.stopMovement()
                SoundPlayer.shared.stop()
                MQTTManager.shared.publishCurrentState(MQTTManager.RobotState.CANCELING)
                goLocation(this.returnLocation, 1500)
            } else {
                Logger.i("No Return Location")
            }
        }
    }

    /**
     * The current GIF is stopped and recycled before a new drawable replaces it. Recycling frees
     * the GIF's native memory, so the old drawable is not used again.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onMessageEvent(event: BluetoothService.Event.StopTask) {
        activity!!.runOnUiThread {
            SoundPlayer.shared.stop()
            gifFromResource.stop()
            gifFromResource.recycle()
            requireView().findViewById<GifImageView>(R.id.imageView_promotion_eye_emotion).animate()?.cancel()
            isStop = event.isStop
            // On a trip, the robot speaks the trip label, shows the dizzy eyes, cancels the
            // pending leg and return trip, halts, and reports ON.
            if (event.isStop) {
                SoundPlayer.shared.speak(DataHelper.getLabel("apps.text.trip.msg"), TextToSpeech.QUEUE_FLUSH, null)
                gifFromResource = GifDrawable(resources, R.drawable.dizzy_animation)
                requireView().findViewById<GifImageView>(R.id.imageView_promotion_eye_emotion).setImageDrawable(gifFromResource)
                startEmotion()
                goingDelayHandler.removeCallbacksAndMessages(null)
                holdingDelayHandler.removeCallbacksAndMessages(null)
                robot.stopMovement()
                MQTTManager.shared.publishMessageToBroker(MQTTManager.bluetoothTrippedTopic, BluetoothOnOff.ON.value)
            } else {
                // On a reset, isStop is already false, so init restarts the rotation and the walk,
                // or the return trip when returnLocation is set.
                requireView().findViewById<GifImageView>(R.id.imageView_promotion_eye_emotion).visibility = View.INVISIBLE
                gifFromResource = GifDrawable(resources, R.drawable.smile_animation)
                requireView().findViewById<GifImageView>(R.id.imageView_promotion_eye_emotion).setImageDrawable(gifFromResource)
                MQTTManager.shared.publishMessageToBroker(MQTTManager.bluetoothTrippedTopic, BluetoothOnOff.OFF.value)
                init()
            }
        }
    }
}
