/*
 * Shows the promotion screen's idle state: a looping eye animation, a READY status sent over MQTT
 * when the robot is off the charger, and two optional debug buttons that toggle the 5V and 12V
 * outputs through EventBus. While resumed, the fragment is registered on EventBus and reacts to
 * Bluetooth StopTask events. Each StopTask event swaps the eye animation between dizzy and
 * general, and publishes the tripped state. Sound is stopped once through the destroy guard,
 * whichever of onPause or onDestroyView reaches it first.
 */
package com.fenletor.gobot_temi.scene.promotion

import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast

import androidx.fragment.app.Fragment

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

class PromotionReadyFragment : Fragment() {

    /**
     * Replaced on every StopTask event, and the previous drawable is stopped and recycled before
     * the new one is set.
     */
    private lateinit var gifFromResource: GifDrawable
    /**
     * Both onPause, when the activity is finishing, and onDestroyView call destroy, so this flag
     * keeps its body to a single run.
     */
    private var isDestroyed: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_ready_promotion, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        gifFromResource = GifDrawable(resources, R.drawable.general_animation)
        requireView().findViewById<GifImageView>(R.id.imageView_promotion_ready_eye_emotion).setImageDrawable(gifFromResource)

        // READY is published only while the robot is off the charger. A low battery at that point
        // sends the activity to charge, passing the current charging state as isCharging.
        if (!Device.isCharging) {
            MQTTManager.shared.publishCurrentState(MQTTManager.RobotState.READY)

            // Inside this branch Device.isCharging is false, so goToCharge is always called with
            // isCharging = false.
            if (Device.isLowEnergy) (activity as PromotionActivity).goToCharge(isCharging = Device.isCharging)
        }

        // The debug buttons show only when both the Bluetooth service preference and the debug
        // buttons preference are true; any other combination hides them.
        if (GoBotTemi.getPreferenceAsBoolean(R.string.pref_bluetooth_service_key, R.bool.pref_bluetooth_service_def)) {
            if (GoBotTemi.getPreferenceAsBoolean(R.string.pref_bluetooth_debug_buttons_key, R.bool.pref_bluetooth_debug_buttons_def)) {
                this.requireView().findViewById<Button>(R.id.button_promotion_ready_left_eye).visibility = View.VISIBLE
                this.requireView().findViewById<Button>(R.id.button_promotion_ready_right_eye).visibility = View.VISIBLE
            } else {
                this.requireView().findViewById<Button>(R.id.button_promotion_ready_left_eye).visibility = View.GONE
                this.requireView().findViewById<Button>(R.id.button_promotion_ready_right_eye).visibility = View.GONE
            }
        } else {
            this.requireView().findViewById<Button>(R.id.button_promotion_ready_left_eye).visibility = View.GONE
            this.requireView().findViewById<Button>(R.id.button_promotion_ready_right_eye).visibility = View.GONE
        }

        this.requireView().findViewById<Button>(R.id.button_promotion_ready_left_eye).setOnClickListener {
            // The toggle sends the opposite of the current state: with ON_5v true it sends OFF_5V,
            // otherwise ON_5V. The same string drives both the event and the toast.
            val toastString = if (Device.ON_5v) BluetoothStatus.OFF_5V.outputValue else BluetoothStatus.ON_5V.outputValue
            EventBus.getDefault().post(MQTTManager.Event.BluetoothDebugTask(toastString))
            Toast.makeText(activity, toastString, Toast.LENGTH_SHORT).show()
        }

        this.requireView().findViewById<Button>(R.id.button_promotion_ready_right_eye).setOnClickListener {
            val toastString = if (Device.ON_12v) BluetoothStatus.OFF_12V.outputValue else BluetoothStatus.ON_12V.outputValue
            EventBus.getDefault().post(MQTTManager.Event.BluetoothDebugTask(toastString))
            Toast.makeText(activity, toastString, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onResume() {
        super.onResume()
        // Registering here and unregistering in onPause means StopTask events are handled only
        // while the fragment is resumed.
        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
        // A finishing activity stops the sound right away instead of waiting for onDestroyView.
        if (this.activity!!.isFinishing) destroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        destroy()

        // A recycled GifDrawable releases its frame memory and cannot be drawn again, so it is
        // stopped first.
        gifFromResource.stop()
        gifFromResource.recycle()
        requireView().findViewById<GifImageView>(R.id.imageView_promotion_ready_eye_emotion).animate().cancel()
    }

    private fun destroy() {
        if (isDestroyed) return
        SoundPlayer.shared.stop()
        isDestroyed = true
    }

    /**
     * BACKGROUND delivery runs this handler off the main thread, so all sound and view work is
     * posted through runOnUiThread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onMessageEvent(event: BluetoothService.Event.StopTask) {
        activity!!.runOnUiThread {
            SoundPlayer.shared.stop()
            gifFromResource.stop()
            gifFromResource.recycle()
            requireView().findViewById<GifImageView>(R.id.imageView_promotion_ready_eye_emotion).animate().cancel()

            // For isStop true it speaks the trip message (flushing queued speech), publishes ON to
            // the tripped topic and shows the dizzy animation. For false it publishes OFF and
            // returns to the general animation.
            gifFromResource = if (event.isStop) {
                SoundPlayer.shared.speak(DataHelper.getLabel("apps.text.trip.msg"), TextToSpeech.QUEUE_FLUSH, null)
                MQTTManager.shared.publishMessageToBroker(MQTTManager.bluetoothTrippedTopic, BluetoothOnOff.ON.value)
                GifDrawable(resources, R.drawable.dizzy_animation)
            } else {
                MQTTManager.shared.publishMessageToBroker(MQTTManager.bluetoothTrippedTopic, BluetoothOnOff.OFF.value)
                GifDrawable(resources, R.drawable.general_animation)
            }
            requireView().findViewById<GifImageView>(R.id.imageView_promotion_ready_eye_emotion).setImageDrawable(gifFromResource)
        }
    }
}
