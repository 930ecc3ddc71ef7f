/*
 * Runs one food delivery on the robot as a sequence of steps held in step, shown on a face
 * animation, a foods animation and a spoken text message. deliverStep performs the current step
 * and then increments step; the next call comes from a callback: arrival at a location (through
 * the fade in stopEmotion), the end of the foods animation, or the end of a spoken message
 * (onDone). An aborted move speaks a calculating message and then retries retryLocation. The
 * isCancel flag is shared by the four UI methods: when it is set, the next of them to run does
 * nothing and clears it. The delivery data must already be in DataHelper before the view is
 * created, and destroy is the one place that stops sound and movement.
 */
package com.fenletor.gobot_temi.scene.delivery

import android.animation.Animator
import android.os.Bundle
import android.os.Handler
import android.speech.tts.TextToSpeech
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.orhanobut.logger.Logger
import com.robotemi.sdk.Robot
import com.robotemi.sdk.listeners.OnGoToLocationStatusChangedListener
import com.fenletor.gobot_temi.R
import com.fenletor.gobot_temi.model.DeliverFoodResponse
import com.fenletor.gobot_temi.mqtt.MQTTManager
import com.fenletor.gobot_temi.other.AnimatorListener
import com.fenletor.gobot_temi.other.DataHelper
import com.fenletor.gobot_temi.other.LocationStatus
import com.fenletor.gobot_temi.other.RobotAction
import com.fenletor.gobot_temi.other.Utils.Companion.setFontSizeForPath
import com.fenletor.gobot_temi.sound.SoundPlayer
import pl.droidsonroids.gif.GifDrawable
import pl.droidsonroids.gif.GifImageView
import java.util.Locale

/**
 * Acts as listener for the foods animation, robot navigation status and speech progress, so that
 * each of these can trigger the next delivery step.
 */
class FoodDeliveryFragment : Fragment(),
    FoodsAnimationView.Listener,
    OnGoToLocationStatusChangedListener,
    SoundPlayer.SoundProgressListener {
    /**
     * reset to 0 when the robot reaches its location
     * */
    private var calculating = 0
    /**
     * Copied from DataHelper in onViewCreated, because destroy clears the shared copy while this
     * fragment still reads actions and foods.
     */
    private lateinit var deliverFoodResponse: DeliverFoodResponse
    private lateinit var gifFromResource: GifDrawable

    /**
     * if cancel = true, the next UI update is skipped and the flag is cleared
     * */
    var isCancel = false

    /**
     * Makes destroy run only once, although both onPause and onDestroyView call it; the delayed
     * return move also checks it.
     */
    private var isDestroyed = false
    private val fadeDuration = 500L
    private val robot = Robot.getInstance()

    /**
     * Holds a DeliveryStep value; because deliverStep increments it, the step that runs next is
     * the one with the next value.
     */
    private var step = DeliveryStep.DELIVERY.value

    /**
     * Lowercased target of the current move, sent again by onDone after an abort.
     */
    private var retryLocation = ""
    /**
     * Target of the first RETURN action; it stays empty when there is none, and the return step
     * then issues no move.
     */
    private var returnLocation: String? = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.fragment_food_delivery, container, false)


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Loads the face animation and stops it at once, so it stays still until startEmotion
        // resets it.
        gifFromResource = GifDrawable(resources, R.drawable.smile_animation)
        requireView().findViewById<GifImageView>(R.id.imageView_delivery_eye_emotion)
            .setImageDrawable(gifFromResource)
        gifFromResource.stop()

        // If DataHelper holds no response here, the lateinit field stays unset and the next line
        // throws.
        DataHelper.deliverFoodResponse?.let { deliverFoodResponse = it }

        deliverFoodResponse.actions.firstOrNull {
            it.action == RobotAction.RETURN.value
        }?.let { returnLocation = it.location }

        // Tells the MQTT side that the robot is busy before the first move starts.
        MQTTManager.shared.publishCurrentState(MQTTManager.RobotState.WORKING)

        deliverStep()
    }

    override fun onStart() {
        super.onStart()
        // Navigation status is handled only between onStart and onStop, because the listener is
        // removed in onStop.
        robot.addOnGoToLocationStatusChangedListener(this)
    }

    override fun onPause() {
        super.onPause()
        // When the activity is finishing, sound and movement are stopped here already rather than
        // at view destruction.
        if (activity!!.isFinishing) destroy()
    }

    override fun onStop() {
        super.onStop()
        robot.removeOnGoToLocationStatusChangedListener(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Set before destroy, so the next UI update that a late callback triggers is skipped.
        isCancel = true
        destroy()
        gifFromResource.stop()
        // Frees the GIF's native bitmap; it must not be used after this.
        gifFromResource.recycle()
        requireView().findViewById<GifImageView>(R.id.imageView_delivery_eye_emotion)
            .animate().cancel()
        requireView().findViewById<FoodsAnimationView>(R.id.viewGroup_delivery_foods_animation).cancelAnimation()
    }

    private fun destroy() {
        if (isDestroyed) return
        SoundPlayer.shared.stop()
        // Clears the shared response, so a later delivery cannot reuse this order.
        DataHelper.deliverFoodResponse = null
        robot.stopMovement()
        isDestroyed = true
    }

    /**
     * @see FoodsAnimationView.Listener
     * animation end, next step
     * */
    override fun onAnimationEnd() {
        // In the cancel step the message's onDone moves the flow forward, so the end of the
        // animation must not also do so.
        if (step != DeliveryStep.CANCEL.value) deliverStep()
    }

    /**
     * utteranceId is use to start next step, that need sync with sound end
     * @see SoundPlayer.SoundProgressListener
     */
    override fun onDone(id: String) {
        // Speech progress may be reported off the main thread, so views, step and robot calls are
        // handled on the UI thread.
        activity!!.runOnUiThread {
            when (id) {
                LocationStatus.DETECTED.value -> {
                    startEmotion()
                    // The calculating message has been spoken: the face is shown again and the
                    // last target is retried.
                    robot.goTo(retryLocation)
                }
                DeliveryStep.MESSAGE.toString() -> deliverStep()
                DeliveryStep.CANCEL.toString() -> {
                    // Cancel skips ahead to the return step instead of incrementing; for example,
                    // a cancel message finished speaking goes straight to the robot's trip back to
                    // returnLocation.
                    step = DeliveryStep.RETURN.value // next step
                    deliverStep()
                }
            }
        }
    }

    /**
     * on complete, stops the emotion and moves to the next step;
     * on abort, shows the calculating message and retries the location once it has been spoken.
     * */
    override fun onGoToLocationStatusChanged(
        location: String,
        status: String,
        descriptionId: Int,
        description: String
    ) {
        Logger.i("onGoToLocationStatusChanged $location $status $descriptionId $description")

        // Progress states are ignored; only completion and abort change the flow.
        if (status == LocationStatus.DETECTED.value ||
            status == LocationStatus.CALCULATING.value ||
            status == LocationStatus.GOING.value
        ) return

        if (status == LocationStatus.COMPLETE.value) {
            calculating = 0
            // Arrival cuts off any speech, and stopEmotion advances the step once its fade-out
            // ends.
            SoundPlayer.shared.stop()
            stopEmotion()
        } else if (status == LocationStatus.ABORT.value && step != DeliveryStep.CANCEL.value && SoundPlayer.shared.isSpeaking().not()) {
            showMessage(
                getString(
                    R.string.usherFragment_calculating_message,
                    getString(R.string.usherFragment_calculating_bigText)
                ),
                LocationStatus.DETECTED.value,
                getString(R.string.usherFragment_calculating_bigText)
            )
        }
    }

    /**
     * start and handle all animations and UI. Animation finished will be the next step.
     * */
    private fun deliverStep() {
        Logger.d("Step: $step")
        when (step) {
            DeliveryStep.DELIVERY.value -> {
                startEmotion()
                // Only the first GO action is used; if there is none, the robot does not move and
                // no arrival status will advance the flow.
                deliverFoodResponse.actions.firstOrNull {
                    it.action == RobotAction.GO.value
                }?.let {
                    retryLocation = it.location.lowercase(Locale.getDefault())
                    robot.goTo(it.location.lowercase(Locale.getDefault()))
                }
            }
            // The foods animation runs for 5000 ms; its end calls onAnimationEnd, which runs the
            // next step.
            DeliveryStep.TAKING.value -> startFoodsAnimation(
                getString(R.string.deliveryFragment_taking_food),
                5000
            )
            // The utterance id lets onDone recognise the end of this message and run the next
            // step.
            DeliveryStep.MESSAGE.value -> showMessage(
                getString(R.string.usherFragment_enjoyTheMeal_message),
                DeliveryStep.MESSAGE.toString()
            )
            DeliveryStep.RETURN.value -> {
                startEmotion()
                // The move is delayed by fadeDuration (500 ms), so the face fade-in starts before
                // the robot moves.
                val handler = Handler()
                handler.postDelayed({
                    handler.removeCallbacks(null)
                    // A screen left meanwhile has stopped the robot; it stays so.
                    if (isDestroyed) return@postDelayed

                    // Empty or null return locations are skipped, so no move is sent for them.
                    returnLocation.takeIf { it.isNullOrEmpty().not() }?.let {
                        retryLocation = it.lowercase(Locale.getDefault())
                        robot.goTo(it.lowercase(Locale.getDefault()))
                    }
                }, fadeDuration)
            }
            // Last step: the activity switches to the ready fragment.
            DeliveryStep.COMPLETE.value -> (activity as FoodDeliveryActivity).navigateToFragment(
                FoodDeliveryActivity.FragmentId.FOOD_DELIVERY_READY_FRAGMENT.id
            )
            // Returns without incrementing step, so step stays at CANCEL until onDone for this
            // message sets it to RETURN.
            DeliveryStep.CANCEL.value -> showMessage(
                getString(R.string.usherFragment_cancel_message) + returnLocation,
                DeliveryStep.CANCEL.toString()
            ).run { return }
        }
        // Reached after every step except cancel, which returns early.
        step++
    }

    private fun startEmotion() {
        // Either the flag is consumed and nothing is shown, or the face replaces the foods and
        // message views.
        if (isCancel) isCancel = false
        else if (isCancel.not()) {
            with(requireView()) {
                findViewById<FoodsAnimationView>(R.id.viewGroup_delivery_foods_animation).visibility =
                    View.INVISIBLE
                findViewById<TextView>(R.id.textView_delivery_message).visibility =
                    View.INVISIBLE
                findViewById<TextView>(R.id.textView_delivery_message).alpha = 0f
                // Restarts the GIF from its first frame, after showMessage or stopEmotion has
                // stopped it.
                gifFromResource.reset()
                findViewById<GifImageView>(R.id.imageView_delivery_eye_emotion)?.let {
                    findViewById<GifImageView>(R.id.imageView_delivery_eye_emotion).visibility =
                        View.VISIBLE
                    it.animate()?.apply {
                        alpha(1f)
                        duration = fadeDuration
                        start()
                        // animate() returns the same animator for this view each time, so this
                        // removes the listener stopEmotion may have left; without that, the
                        // fade-in would run deliverStep again.
                        setListener(null)
                    }
                }
            }
        }
    }

    private fun stopEmotion() {
        if (isCancel) isCancel = false
        else if (isCancel.not())
            requireView().findViewById<GifImageView>(R.id.imageView_delivery_eye_emotion)?.let {
                it.animate()?.apply {
                    alpha(0f)
                    duration = fadeDuration
                    start()
                    // Both the step change and the hiding of the face wait until the 500 ms
                    // fade-out has ended.
                    setListener(object : AnimatorListener() {
                        override fun onAnimationEnd(animation: Animator?) {
                            super.onAnimationEnd(animation)
                            requireView().findViewById<GifImageView>(R.id.imageView_delivery_eye_emotion).visibility =
                                View.INVISIBLE
                            gifFromResource.stop()
                            deliverStep()
                        }
                    })
                }
            }
    }

    private fun startFoodsAnimation(title: String, duration: Long = 1000) {
        if (isCancel) isCancel = false
        else if (isCancel.not()) {
            // Reset before new data is set, so a second run does not continue the earlier
            // animation state.
            requireView().findViewById<FoodsAnimationView>(R.id.viewGroup_delivery_foods_animation).reset()
            requireView().findViewById<FoodsAnimationView>(R.id.viewGroup_delivery_foods_animation)
                .setInformation(
                    title,
                    deliverFoodResponse.foods,
                    duration
                )
            requireView().findViewById<TextView>(R.id.textView_delivery_message).visibility =
                View.INVISIBLE
            requireView().findViewById<TextView>(R.id.textView_delivery_message).alpha = 0f
            requireView().findViewById<FoodsAnimationView>(R.id.viewGroup_delivery_foods_animation).visibility =
                View.VISIBLE
            requireView().findViewById<FoodsAnimationView>(R.id.viewGroup_delivery_foods_animation)
                .startAnimation(this@FoodDeliveryFragment)

            // Spoken without an id or listener: the end of the animation, not the speech, drives
            // the next step; QUEUE_FLUSH cuts off earlier speech.
            SoundPlayer.shared.speak(title, TextToSpeech.QUEUE_FLUSH, utteranceId = null)
        }
    }

    /**
     * bigText is the part of msg drawn at the larger dimension size; it defaults to an empty
     * string, as for the enjoy-the-meal message.
     */
    private fun showMessage(msg: String, utteranceId: String, bigText: String = "") {
        if (isCancel) isCancel = false
        else if (isCancel.not()) {
            requireView().findViewById<FoodsAnimationView>(R.id.viewGroup_delivery_foods_animation).visibility =
                View.INVISIBLE

            requireView().findViewById<GifImageView>(R.id.imageView_delivery_eye_emotion).visibility =
                View.INVISIBLE
            gifFromResource.stop()

            requireView().findViewById<TextView>(R.id.textView_delivery_message)?.let { textView ->
                SoundPlayer.shared.speak(
                    msg,
                    TextToSpeech.QUEUE_FLUSH,
                    utteranceId = utteranceId,
                    listener = this@FoodDeliveryFragment
                )
                textView.text =
                    setFontSizeForPath(msg,
                        bigText,
                        textView.resources.getDimensionPixelSize(R.dimen.usher_message_bigText_textSize)
                    )
                requireView().findViewById<TextView>(R.id.textView_delivery_message).visibility =
                    View.VISIBLE
                textView.animate()?.apply {
                    alpha(1f)
                    duration = fadeDuration
                    start()
                    // Removes any listener left from stopEmotion on this view's animator, so the
                    // message fade-in does not advance the step.
                    setListener(null)
                }
            }
        }
    }
}
