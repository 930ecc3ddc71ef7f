/*
 * Shows the patroller's ready screen, an animated eye. When the robot is not charging, the screen
 * reports READY over MQTT, and it sends a low-energy robot off to charge. Two hidden debug buttons
 * toggle the 5V and 12V outputs by posting Bluetooth debug tasks on EventBus. Their visibility
 * needs both the Bluetooth service preference and actionButtonEnable, which is loaded from a
 * stored preference and flipped by ten quick taps on the eye. Between onResume and onPause the
 * fragment receives StopTask events, which swap the eye animation and report the trip state to the
 * broker.
 */
package com.fenletor.gobot_temi.scene.patroller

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
import com.fenletor.gobot_temi.GoBotTemi
import com.fenletor.gobot_temi.R
import com.fenletor.gobot_temi.mqtt.MQTTManager
import com.fenletor.gobot_temi.other.BluetoothOnOff
import com.fenletor.gobot_temi.other.BluetoothStatus
import com.fenletor.gobot_temi.other.DataHelper
import com.fenletor.gobot_temi.other.Device
import com.fenletor.gobot_temi.service.BluetoothService
import com.fenletor.gobot_temi.sound.SoundPlayer

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import pl.droidsonroids.gif.GifDrawable
import pl.droidsonroids.gif.GifImageView

class PatrollerReadyFragment : Fragment() {

    /**
     * Current eye animation; on each StopTask event it is stopped, recycled and replaced, and
     * onDestroyView releases it.
     */
    private lateinit var gifFromResource: GifDrawable
    /**
     * Set by destroy() so its cleanup runs at most once, whether reached from onPause or
     * onDestroyView.
     */
    private var isDestroyed = false
    /**
     * Taps counted in the window opened by the first tap.
     */
    internal var clickCount: Int = 0
    /**
     * Runs the delayed reset of clickCount; cleared on the tenth tap and in destroy().
     */
    internal val clickCountHandler = Handler()
    /**
     * Wanted visibility of the debug buttons; checkActionButton only honours it while the
     * Bluetooth service preference is on.
     */
    internal var actionButtonEnable: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_ready_patroller, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        gifFromResource = GifDrawable(resources, R.drawable.general_animation)
        requireView().findViewById<GifImageView>(R.id.imageView_patroller_ready_eye_emotion).setImageDrawable(gifFromResource)

        // READY is published only when not charging, and goToCharge therefore always receives
        // false from this branch.
        if (!Device.isCharging) {
            MQTTManager.shared.publishCurrentState(MQTTManager.RobotState.READY)
            if (Device.isLowEnergy) {
                (activity as PatrollerActivity).goToCharge(Device.isCharging)
            }
        }

        requireView().findViewById<Button>(R.id.button_patroller_ready_left_eye).setOnClickListener {
            // Sends the opposite of the current state, e.g. with ON_5v true it posts OFF_5V's
            // output value; the flag itself is not changed here.
            val message =  if (Device.ON_5v) {
                BluetoothStatus.OFF_5V.outputValue
            } else {
                BluetoothStatus.ON_5V.outputValue
            }
            EventBus.getDefault().post(MQTTManager.Event.BluetoothDebugTask(message))
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
        }

        requireView().findViewById<Button>(R.id.button_patroller_ready_right_eye).setOnClickListener {
            val message =  if (Device.ON_12v) {
                BluetoothStatus.OFF_12V.outputValue
            } else {
                BluetoothStatus.ON_12V.outputValue
            }
            EventBus.getDefault().post(MQTTManager.Event.BluetoothDebugTask(message))
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
        }

        // The stored debug-button choice is read only when the Bluetooth service preference is on;
        // otherwise the field keeps its current value.
        if (GoBotTemi.getPreferenceAsBoolean(R.string.pref_bluetooth_service_key, R.bool.pref_bluetooth_service_def)) {
            actionButtonEnable = GoBotTemi.getPreferenceAsBoolean(
                R.string.pref_bluetooth_debug_buttons_key,
                R.bool.pref_bluetooth_debug_buttons_def
            )
        }
        checkActionButton()

        // Ten taps on the eye within five seconds toggle the debug action buttons
        requireView().findViewById<GifImageView>(R.id.imageView_patroller_ready_eye_emotion).setOnClickListener {
            // Only the first tap schedules the reset, so the five seconds run from that tap and
            // are not extended by later ones; nine taps then a pause start over from zero.
            if (clickCount == 0) {
                clickCountHandler.postDelayed({
                    clickCount = 0
                }, 5000)
            }

            clickCount++
            if (clickCount >= 10) {
                val eyeEmotionImageView = requireView().findViewById<GifImageView>(R.id.imageView_patroller_ready_eye_emotion)
                // Blocks further taps until the snackbar is dismissed, so one display cannot
                // toggle twice.
                eyeEmotionImageView.isEnabled = false

                clickCount = 0
                // Drops the pending reset so it cannot zero the count partway through a new
                // window.
                clickCountHandler.removeCallbacksAndMessages(null)

                actionButtonEnable = actionButtonEnable.not()
                // Saved only when the Bluetooth service preference is on; otherwise the new value
                // lasts just for this fragment instance.
                if (GoBotTemi.getPreferenceAsBoolean(R.string.pref_bluetooth_service_key, R.bool.pref_bluetooth_service_def)) {
                    GoBotTemi.setPreferenceAsBoolean(R.string.pref_bluetooth_debug_buttons_key, actionButtonEnable)
                }

                val message = if (actionButtonEnable) {
                    "Action Button Enable"
                } else {
                    "Action Button Disable"
                }
                val snackbar = Snackbar.make(view, message, Snackbar.LENGTH_SHORT)
                snackbar.addCallback(object : Snackbar.Callback() {
                    // Taps are re-enabled and the new visibility applied only once the message has
                    // gone.
                    override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                        super.onDismissed(transientBottomBar, event)
                        requireView().findViewById<GifImageView>(R.id.imageView_patroller_ready_eye_emotion).isEnabled = true
                        checkActionButton()
                        snackbar.removeCallback(null)
                    }
                })
                snackbar.show()
            }
        }
    }

    /**
     * Both buttons are shown only when the Bluetooth service preference and actionButtonEnable are
     * both true; every other case sets GONE.
     */
    internal fun checkActionButton() {
        if (GoBotTemi.getPreferenceAsBoolean(R.string.pref_bluetooth_service_key, R.bool.pref_bluetooth_service_def)) {
            if (actionButtonEnable) {
                requireView().findViewById<Button>(R.id.button_patroller_ready_left_eye).visibility = View.VISIBLE
                requireView().findViewById<Button>(R.id.button_patroller_ready_right_eye).visibility = View.VISIBLE
            } else {
                requireView().findViewById<Button>(R.id.button_patroller_ready_left_eye).visibility = View.GONE
                requireView().findViewById<Button>(R.id.button_patroller_ready_right_eye).visibility = View.GONE
            }
        } else {
            requireView().findViewById<Button>(R.id.button_patroller_ready_left_eye).visibility = View.GONE
            requireView().findViewById<Button>(R.id.button_patroller_ready_right_eye).visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        // Paired with unregister in onPause, so StopTask events arrive only while the fragment is
        // resumed.
        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
        // A finishing activity gets its cleanup here, before onDestroyView.
        if (requireActivity().isFinishing) {
            destroy()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        destroy()
        // Stops and recycles the current GIF; a newly created view builds a fresh drawable in
        // onViewCreated.
        gifFromResource.stop()
        gifFromResource.recycle()
        requireView().findViewById<GifImageView>(R.id.imageView_patroller_ready_eye_emotion).animate().cancel()
    }

    private fun destroy() {
        if (isDestroyed) return
        clickCountHandler.removeCallbacksAndMessages(null)
        SoundPlayer.shared.stop()
        isDestroyed = true
    }

    /**
     * Delivered on a background thread, so all sound, drawable and view work is moved onto the UI
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onMessageEvent(event: BluetoothService.Event.StopTask) {
        requireActivity().runOnUiThread {
            SoundPlayer.shared.stop()
            // The old drawable is stopped and recycled before being replaced.
            gifFromResource.stop()
            gifFromResource.recycle()
            requireView().findViewById<GifImageView>(R.id.imageView_patroller_ready_eye_emotion).animate().cancel()
            // isStop true speaks the trip message, publishes ON to the tripped topic and shows the
            // dizzy animation; false publishes OFF and returns to the general animation.
            gifFromResource = if (event.isStop) {
                SoundPlayer.shared
                    .speak(DataHelper.getLabel("apps.text.trip.msg"), TextToSpeech.QUEUE_FLUSH, null)
                MQTTManager.shared.publishMessageToBroker(
                    MQTTManager.bluetoothTrippedTopic,
                    BluetoothOnOff.ON.value
                )
                GifDrawable(resources, R.drawable.dizzy_animation)
            } else {
                MQTTManager.shared.publishMessageToBroker(
                    MQTTManager.bluetoothTrippedTopic,
                    BluetoothOnOff.OFF.value
                )
                GifDrawable(resources, R.drawable.general_animation)
            }
            requireView().findViewById<GifImageView>(R.id.imageView_patroller_ready_eye_emotion).setImageDrawable(gifFromResource)
        }
    }

}
