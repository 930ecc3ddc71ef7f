/*
 * Shows the walker's ready screen. It has an animated eye, a walk button that switches the
 * activity to the walking fragment, and two debug buttons that post 5V/12V toggle requests on
 * EventBus. Ten taps on the eye within five seconds flip actionButtonEnable, save it when the
 * Bluetooth service preference is on, and then checkActionButton shows or hides the buttons. While
 * resumed, the fragment listens for StopTask events, which swap the eye animation. destroy stops
 * sound and pending tap resets, and it runs only once.
 */
package com.fenletor.gobot_temi.scene.walker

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
import com.fenletor.gobot_temi.other.BluetoothStatus
import com.fenletor.gobot_temi.other.Device
import com.fenletor.gobot_temi.service.BluetoothService
import com.fenletor.gobot_temi.sound.SoundPlayer

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import pl.droidsonroids.gif.GifDrawable
import pl.droidsonroids.gif.GifImageView

class WalkerReadyFragment : Fragment() {
    private lateinit var gifFromResource: GifDrawable

    /**
     * Taps counted in the current five-second window; it goes back to 0 when the delayed reset
     * fires or when the count reaches ten.
     */
    internal var clickCount = 0
    /**
     * Makes destroy run its body once, since both onPause (when finishing) and onDestroyView call
     * it.
     */
    private var isDestroyed = false
    /**
     * Controls the walk button on its own, and the two debug buttons only while the Bluetooth
     * service preference is true.
     */
    internal var actionButtonEnable = false
    /**
     * Holds the pending five-second reset of clickCount so it can be cancelled on the tenth tap or
     * in destroy.
     */
    val clickCountHandler = Handler()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_ready_walker, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This drawable is replaced in onMessageEvent; that handler only runs after onResume, so
        // the lateinit field is set by then.
        gifFromResource = GifDrawable(resources, R.drawable.general_animation)

        val gifImageView = requireView().findViewById<GifImageView>(R.id.imageView_walker_ready_eye_emotion)
        gifImageView.setImageDrawable(gifFromResource)

        requireView().findViewById<Button>(R.id.button_walker_ready_walk).setOnClickListener {
            Toast.makeText(activity, "Start Walking", Toast.LENGTH_SHORT).show()
            (activity as WalkerActivity).navigateToFragment(WalkerActivity.FragmentId.WALKER_FRAGMENT.id)
        }

        // Not charging and low on energy: hands off to the activity's charge flow right away,
        // passing isCharging, which is false here.
        if (!Device.isCharging && Device.isLowEnergy) {
            (activity as WalkerActivity).goToCharge(Device.isCharging)
        }
        requireView().findViewById<Button>(R.id.button_walker_ready_left_eye).setOnClickListener {
            // Sends the opposite of the current state, e.g. Device.ON_5v true posts OFF_5V; the
            // toast shows the same outputValue.
            val status = if (Device.ON_5v) BluetoothStatus.OFF_5V else BluetoothStatus.ON_5V
            EventBus.getDefault().post(MQTTManager.Event.BluetoothDebugTask(status.outputValue))
            Toast.makeText(activity, status.outputValue, Toast.LENGTH_SHORT).show()
        }
        requireView().findViewById<Button>(R.id.button_walker_ready_right_eye).setOnClickListener {
            val status = if (Device.ON_12v) BluetoothStatus.OFF_12V else BluetoothStatus.ON_12V
            EventBus.getDefault().post(MQTTManager.Event.BluetoothDebugTask(status.outputValue))
            Toast.makeText(activity, status.outputValue, Toast.LENGTH_SHORT).show()
        }

        // Restores the saved debug-button choice only when the Bluetooth service preference is on;
        // otherwise actionButtonEnable stays false and the walk button is hidden too.
        with(GoBotTemi) {
            if (getPreferenceAsBoolean(R.string.pref_bluetooth_service_key, R.bool.pref_bluetooth_service_def)) {
                actionButtonEnable = getPreferenceAsBoolean(R.string.pref_bluetooth_debug_buttons_key, R.bool.pref_bluetooth_debug_buttons_def)
            }
        }
        checkActionButton()

        // Ten taps on the eye within five seconds toggle the action buttons
        requireView().findViewById<GifImageView>(R.id.imageView_walker_ready_eye_emotion).setOnClickListener {
            // Only the first tap of a window schedules the reset 5000 ms later; e.g. nine taps in
            // five seconds are dropped and counting starts again from 0.
            if (clickCount == 0) {
                clickCountHandler.postDelayed({
                    clickCount = 0
                }, 5000L)
            }

            ++clickCount
            if (clickCount >= 10) {
                // Blocks further taps while the snackbar shows; onDismissed enables the eye again.
                requireView().findViewById<GifImageView>(R.id.imageView_walker_ready_eye_emotion).isEnabled = false
                clickCount = 0
                // Cancels the reset still pending from this window so it cannot zero a count begun
                // after the snackbar.
                clickCountHandler.removeCallbacksAndMessages(null)
                actionButtonEnable = !actionButtonEnable
                with(GoBotTemi) {
                    if (getPreferenceAsBoolean(R.string.pref_bluetooth_service_key, R.bool.pref_bluetooth_service_def)) {
                        // Saved only when the service preference is on; otherwise the toggle lasts
                        // only until this view is created again.
                        setPreferenceAsBoolean(R.string.pref_bluetooth_debug_buttons_key, actionButtonEnable)
                    }
                }
                val message = if (actionButtonEnable) "Action Button Enable" else "Action Button Disable"
                val snackbar = Snackbar.make(view, message, Snackbar.LENGTH_SHORT)
                snackbar.addCallback(object : Snackbar.Callback() {
                    override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                        super.onDismissed(transientBottomBar, event)
                        requireView().findViewById<GifImageView>(R.id.imageView_walker_ready_eye_emotion).isEnabled = true
                        // The buttons change only once the snackbar is dismissed, not when the
                        // toggle happens.
                        checkActionButton()
                        snackbar.removeCallback(null)
                    }
                })
                snackbar.show()
            }
        }
    }

    internal fun checkActionButton() {
        with(GoBotTemi) {
            if (getPreferenceAsBoolean(R.string.pref_bluetooth_service_key, R.bool.pref_bluetooth_service_def)) {
                if (actionButtonEnable) {
                    requireView().findViewById<Button>(R.id.button_walker_ready_left_eye).visibility = View.VISIBLE
                    requireView().findViewById<Button>(R.id.button_walker_ready_right_eye).visibility = View.VISIBLE
                } else {
                    requireView().findViewById<Button>(R.id.button_walker_ready_left_eye).visibility = View.GONE
                    requireView().findViewById<Button>(R.id.button_walker_ready_right_eye).visibility = View.GONE
                }
            } else {
                requireView().findViewById<Button>(R.id.button_walker_ready_left_eye).visibility = View.GONE
                requireView().findViewById<Button>(R.id.button_walker_ready_right_eye).visibility = View.GONE
            }
        }
        if (actionButtonEnable) {
            requireView().findViewById<Button>(R.id.button_walker_ready_walk).visibility = View.VISIBLE
        } else {
            requireView().findViewById<Button>(R.id.button_walker_ready_walk).visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
        // When the activity is finishing, teardown runs here already, and the later call from
        // onDestroyView returns early.
        if (activity!!.isFinishing) {
            destroy()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        destroy()
        // The GIF is stopped and its memory released after destroy has stopped sound and the
        // pending reset.
        gifFromResource.stop()
        gifFromResource.recycle()
        requireView().findViewById<GifImageView>(R.id.imageView_walker_ready_eye_emotion).animate().cancel()
    }

    private fun destroy() {
        if (isDestroyed) {
            return
        }

        SoundPlayer.shared.stop()
        clickCountHandler.removeCallbacksAndMessages(null)
        isDestroyed = true
    }

    /**
     * Delivered on a background thread, so all view and drawable work below is posted to the UI
     * thread; events arrive only between onResume and onPause.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onMessageEvent(event: BluetoothService.Event.StopTask) {
        activity!!.runOnUiThread {
            SoundPlayer.shared.stop()
            gifFromResource.stop()
            gifFromResource.recycle()
            requireView().findViewById<GifImageView>(R.id.imageView_walker_ready_eye_emotion).animate().cancel()
            // isStop true speaks trip_message, flushing queued speech, and loads the dizzy
            // animation; false goes back to the general animation. The old drawable was recycled
            // above.
            gifFromResource = if (event.isStop) {
                SoundPlayer.shared.speak(getString(R.string.trip_message), TextToSpeech.QUEUE_FLUSH, null)
                GifDrawable(resources, R.drawable.dizzy_animation)
            } else {
                GifDrawable(resources, R.drawable.general_animation)
            }
            requireView().findViewById<GifImageView>(R.id.imageView_walker_ready_eye_emotion).setImageDrawable(gifFromResource)
        }
    }
}
