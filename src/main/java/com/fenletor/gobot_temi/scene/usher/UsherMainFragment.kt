/*
 * Runs the usher screen's idle loop, which alternates a text description panel with an animated
 * eye GIF, and reacts to trip events from the Bluetooth service. onViewCreated starts by fading
 * the eye out into the description. The description's end callback calls startEmotion, which fades
 * the eye back in and, after one GIF pass, schedules the next description on loopHandler. Each
 * step checks the shared flags isCancel and isStop.
 */
package com.fenletor.gobot_temi.scene.usher

import android.animation.Animator
import android.os.Bundle
import android.os.Handler
import android.speech.tts.TextToSpeech
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.fenletor.gobot_temi.R
import com.fenletor.gobot_temi.mqtt.MQTTManager
import com.fenletor.gobot_temi.other.AnimatorListener
import com.fenletor.gobot_temi.other.BluetoothOnOff
import com.fenletor.gobot_temi.other.DataHelper
import com.fenletor.gobot_temi.other.Device
import com.fenletor.gobot_temi.service.BluetoothService
import com.fenletor.gobot_temi.sound.SoundPlayer

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import pl.droidsonroids.gif.GifDrawable
import pl.droidsonroids.gif.GifImageView

class UsherMainFragment : Fragment(), DescriptionView.Listener {

    /**
     * Set when the view is destroyed; the next startDescriptionAnimation or startEmotion call
     * clears it and returns without work, so only one step is skipped.
     */
    var isCancel: Boolean = false
    private var isDestroyed: Boolean = false

    private val fadeDuration: Long = 500
    /**
     * Milliseconds before the first fade-out; onStart adds 500 more, so speech begins at 700 ms,
     * just as that fade ends.
     */
    private val firstDelay: Long = 200
    /**
     * Holds the loop's pending step, so leaving the screen or a trip release drops it.
     */
    private val loopHandler = Handler()

    /**
     * The eye GIF; onMessageEvent stops and recycles it before swapping in a new one, so it may
     * only be used after onViewCreated.
     */
    private lateinit var gifFromResource: GifDrawable

    var title: String = DataHelper.getLabel("apps.text.usher.welcome.titleA")
    var subTitle: String = DataHelper.getLabel("apps.text.usher.welcome.subtitleA")

    var isAnimationShowing: Boolean = false // true: description, false: emotion

    /**
     * Copied from each StopTask event; while true, every fade-end and description-end callback
     * returns early, so the loop halts on the current eye GIF.
     */
    private var isStop = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_main_usher, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        this.gifFromResource = GifDrawable(this.resources, R.drawable.general_animation)

        val eyeEmotionImageView: GifImageView = requireView().findViewById<GifImageView>(
            R.id.imageView_usher_main_eye_emotion
        )
        eyeEmotionImageView.setImageDrawable(this.gifFromResource)
        // Stopped so the eye stays still until startEmotion resets it, because the loop opens with
        // the description.
        gifFromResource.stop()

        val descriptionView: DescriptionView = requireView().findViewById<DescriptionView>(
            R.id.viewGroup_usher_main_description
        )
        descriptionView.setDescriptionInfo(this.title, this.subTitle, R.drawable.ico_restaurant)
        this.startDescriptionAnimation(this.firstDelay)

        // READY is published only when off the charger; a low battery then sends the activity to
        // charge.
        if (!Device.isCharging) {
            MQTTManager.shared.publishCurrentState(
                MQTTManager.RobotState.READY
            )
            if (Device.isLowEnergy) {
                (activity as UsherActivity).goToCharge(Device.isCharging)
            }
        }
    }

    override fun onStart() {
        super.onStart()

        if (!Device.isLowEnergy) {
            val handler = Handler()
            // Speaks only if nothing else is playing: the title replaces any queue and the
            // subtitle is queued after it.
            handler.postDelayed(fun() {
                handler.removeCallbacks(null)
                if (!SoundPlayer.shared.isSpeaking()) {
                    SoundPlayer.shared.speak(title, TextToSpeech.QUEUE_FLUSH, null)
                    SoundPlayer.shared.speak(subTitle, TextToSpeech.QUEUE_ADD, null)
                }
            }, firstDelay + 500)
        }
    }

    override fun onResume() {
        super.onResume()
        // Register for your event
        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
        if (activity!!.isFinishing) {
            this.destroy()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Marks the next loop step to be skipped and drops the pending one before the GIF is
        // recycled below.
        this.isCancel = true
        loopHandler.removeCallbacksAndMessages(null)
        this.destroy()
        this.gifFromResource.stop()
        this.gifFromResource.recycle()

        val eyeEmotionImageView: GifImageView = requireView().findViewById<GifImageView>(
            R.id.imageView_usher_main_eye_emotion
        )
        eyeEmotionImageView.animate().cancel()

        val descriptionView: DescriptionView =
            requireView().findViewById<DescriptionView>(R.id.viewGroup_usher_main_description)
        descriptionView.cancelAnimation()
    }

    /**
     * Stops speech at most once per fragment, though both onPause (when the activity finishes) and
     * onDestroyView call it.
     */
    private fun destroy() {
        if (this.isDestroyed) {
            return
        }
        SoundPlayer.shared.stop()
        this.isDestroyed = true

    }

    /**
     * Called by DescriptionView when its animation ends; it continues the loop with the eye unless
     * a trip has halted it.
     */
    override fun onAnimationEnd() {
        if (isStop) {
            return
        }
        this.startEmotion()
    }

    /**
     * Fades the eye out after delay ms, then shows the description and starts it with this
     * fragment as listener, so its end comes back to onAnimationEnd.
     */
    private fun startDescriptionAnimation(delay: Long) {
        if (this.isCancel) {
            this.isCancel = false
            return
        }
        // Posted on loopHandler so onDestroyView and trip events can drop it; the lookup returns
        // quietly if the view is already gone.
        loopHandler.postDelayed(fun() {
            loopHandler.removeCallbacks(null)
            if (isStop) {
                return
            }
            val view: GifImageView = getView()?.findViewById(
                R.id.imageView_usher_main_eye_emotion
            ) ?: return
            val animator = view.animate() ?: return
            animator.alpha(0f)
            animator.setDuration(fadeDuration)
            animator.start()

            animator.setListener(object : AnimatorListener() {
                override fun onAnimationEnd(animation: Animator?) {
                    super.onAnimationEnd(animation)
                    if (isStop) {
                        return
                    }
                    val descriptionView: DescriptionView =
                        requireView().findViewById<DescriptionView>(
                            R.id.viewGroup_usher_main_description
                        )
                    descriptionView.setDescriptionInfo(title, subTitle, R.drawable.ico_restaurant)

                    val eyeEmotionImageView: GifImageView = requireView().findViewById<GifImageView>(
                        R.id.imageView_usher_main_eye_emotion
                    )
                    eyeEmotionImageView.visibility = View.INVISIBLE
                    gifFromResource.stop()

                    descriptionView.visibility = View.VISIBLE

                    descriptionView.startAnimation(this@UsherMainFragment)
                    isAnimationShowing = true
                }
            })
        }, delay)
    }

    /**
     * Shows the eye, restarts its GIF and fades it in; when the fade ends it schedules the next
     * description to begin as one GIF pass ends.
     */
    private fun startEmotion() {
        // start emotion with play gifDrawable animation and show eye

        if (this.isCancel) {
            this.isCancel = false
            return
        }

        val descriptionContainer: DescriptionView =
            requireView().findViewById<DescriptionView>(R.id.viewGroup_usher_main_description)
        descriptionContainer.visibility = View.INVISIBLE

        // reset rewinds the GIF to its first frame and plays it, so the GIF's duration is counted
        // from here.
        gifFromResource.reset()
        isAnimationShowing = false

        val eyeEmotionImageView: GifImageView =
            requireView().findViewById(R.id.imageView_usher_main_eye_emotion) ?: return

        eyeEmotionImageView.visibility = View.VISIBLE

        val animator = eyeEmotionImageView.animate() ?: return

        animator.alpha(1f)
        animator.setDuration(this@UsherMainFragment.fadeDuration)
        animator.start()

        animator.setListener(object : AnimatorListener() {
            override fun onAnimationEnd(animation: Animator?) {
                super.onAnimationEnd(animation)
                if (isStop) {
                    return
                }

                val descriptionView: DescriptionView =
                    requireView().findViewById<DescriptionView>(
                        R.id.viewGroup_usher_main_description
                    )
                descriptionView.reset()

                // Example: a 3000 ms GIF is reset at 0 and the fade-in ends at 500, so the wait is
                // 3000 - 500 = 2500 and the fade-out starts at 3000, as the pass ends.
                this@UsherMainFragment.startDescriptionAnimation(
                    gifFromResource.duration.minus(
                        fadeDuration
                    )
                )
            }
        })
    }

    /**
     * EventBus delivers this off the main thread, so all view and drawable work is moved to the UI
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onMessageEvent(event: BluetoothService.Event.StopTask) {
        activity!!.runOnUiThread(Runnable {
            SoundPlayer.shared.stop()
            this@UsherMainFragment.gifFromResource.stop()
            this@UsherMainFragment.gifFromResource.recycle()
            val eyeEmotionImageView: GifImageView = requireView().findViewById<GifImageView>(
                R.id.imageView_usher_main_eye_emotion
            )
            // The fade's end listener is dropped first, so cancelling does not run the next loop
            // step; the pending step goes too, so a release starts the only loop.
            eyeEmotionImageView.animate().setListener(null).cancel()
            loopHandler.removeCallbacksAndMessages(null)
            // Set before startEmotion below, so on a stop the eye fades in once and then halts at
            // the fade end, while a release lets the loop run again.
            this@UsherMainFragment.isStop = event.isStop

            if (event.isStop) {
                // On a trip: announce it, switch to the dizzy GIF, stop the description, report ON
                // on the tripped topic, then show the eye.
                SoundPlayer.shared.speak(DataHelper.getLabel("apps.text.trip.msg"), TextToSpeech.QUEUE_FLUSH, null)
                this@UsherMainFragment.gifFromResource = GifDrawable(resources, R.drawable.dizzy_animation)
                eyeEmotionImageView.setImageDrawable(this@UsherMainFragment.gifFromResource)

                val descriptionView: DescriptionView =
                    requireView().findViewById<DescriptionView>(
                        R.id.viewGroup_usher_main_description
                    )
                descriptionView.cancelAnimation()


                MQTTManager.shared.publishMessageToBroker(
                    MQTTManager.bluetoothTrippedTopic,
                    BluetoothOnOff.ON.value
                )
                this@UsherMainFragment.startEmotion()
            }
            else {
                // On release: return to the general GIF, report OFF, and restart the loop from the
                // eye.
                this@UsherMainFragment.gifFromResource = GifDrawable(resources, R.drawable.general_animation)
                eyeEmotionImageView.setImageDrawable(this@UsherMainFragment.gifFromResource)
                // A description still running or holding would start a second loop when it ends.
                requireView().findViewById<DescriptionView>(R.id.viewGroup_usher_main_description).cancelAnimation()

                MQTTManager.shared.publishMessageToBroker(
                    MQTTManager.bluetoothTrippedTopic,
                    BluetoothOnOff.OFF.value
                )
                this@UsherMainFragment.startEmotion()
            }
        })
    }
}
