/*
 * Hosts the food delivery screen, which plays a start sound and then swaps in the ready fragment.
 * Robot callbacks for readiness, voice results and battery are attached in onStart and removed in
 * onStop, and EventBus is registered in onResume and unregistered in onPause. Battery readings
 * update the toolbar and the Device fields and are published over MQTT. A long press on the
 * toolbar button, or the "open.setting" voice action, reveals the hidden toolbar for a while; its
 * settings button asks for a password before opening SettingsActivity. The restart flag decides
 * whether onStop finishes the task and calls GoBotTemi.restart, and onClickSetting clears it.
 */
package com.fenletor.gobot_temi.scene.delivery

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.orhanobut.logger.Logger
import com.robotemi.sdk.BatteryData
import com.robotemi.sdk.NlpResult
import com.robotemi.sdk.Robot
import com.robotemi.sdk.listeners.OnBatteryStatusChangedListener
import com.robotemi.sdk.listeners.OnRobotReadyListener
import com.fenletor.gobot_temi.GoBotTemi
import com.fenletor.gobot_temi.R
import com.fenletor.gobot_temi.mqtt.MQTTManager
import com.fenletor.gobot_temi.other.DataHelper
import com.fenletor.gobot_temi.other.Device
import com.fenletor.gobot_temi.other.ProductIconLongPressListener
import com.fenletor.gobot_temi.scene.extension.CustomToolbar
import com.fenletor.gobot_temi.scene.extension.NetworkConnectionIcon
import com.fenletor.gobot_temi.scene.extension.ServerConnectionIcon
import com.fenletor.gobot_temi.scene.settings.PasswordDialogFragment
import com.fenletor.gobot_temi.scene.settings.SettingsActivity
import com.fenletor.gobot_temi.sound.SoundPlayer

import java.lang.ref.WeakReference

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class FoodDeliveryActivity : AppCompatActivity(), Robot.NlpListener
    , OnRobotReadyListener, OnBatteryStatusChangedListener, CustomToolbar.Listener {

    // Last readiness value reported by onRobotReady.
    private var isRobotReady = false
    // Set by releaseScreen so that connection monitoring is stopped once, even though both onPause
    // (when finishing) and onDestroy call it.
    private var destroyed = false
    private val robot: Robot = Robot.getInstance()

    // Drives the long-press timing in ProductIconLongPressListener; onPause removes any pending
    // long-press runnable.
    private val longPressHandler = Handler()
    // Holds the delayed toolbar hide; onDestroy clears all of its callbacks.
    private val toolbarHandler = Handler()
    private lateinit var longPressRunnable: Runnable

    // The toolbar stays visible for 15000 ms (15 s) after a reveal and fades in over 500 ms.
    private val displayDuration: Long = 15000
    private val fadeDuration: Long = 500

    internal var restart = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_food_delivery)

        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

        // The runnable holds only a weak reference, so a press queued on the handler does not keep
        // the activity reachable; once the activity is collected, the long press does nothing.
        val weakReference = WeakReference<FoodDeliveryActivity>(this)
        longPressRunnable = Runnable { weakReference.get()?.onProductIconLongPress() }

        findViewById<View>(R.id.view_delivery_toolbar_button).let {
            it.setOnTouchListener(ProductIconLongPressListener(longPressHandler, longPressRunnable))
        }

        SoundPlayer.shared.startPlayer(object : SoundPlayer.SoundListener {
            override fun onFinish() {
                navigateToFragment(FragmentId.FOOD_DELIVERY_READY_FRAGMENT.id)
            }
        })

        findViewById<NetworkConnectionIcon>(R.id.view_network_connection_icon).let {
            it.startMonitoring()
        }
    }

    override fun onStart() {
        super.onStart()

        // Seeds the server icon from the current MQTT state; later changes arrive through
        // onConnectionStatusEvent.
        findViewById<ServerConnectionIcon>(R.id.view_server_connection_icon).connection(MQTTManager.shared.isConnected)

        robot.addNlpListener(this)
        robot.addOnRobotReadyListener(this)
        robot.addOnBatteryStatusChangedListener(this)
    }

    override fun onResume() {
        super.onResume()

        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()

        EventBus.getDefault().unregister(this)

        longPressHandler.removeCallbacks(longPressRunnable)

        // When finishing, monitoring stops here instead of waiting for onDestroy, whose later
        // releaseScreen call then returns early.
        if (isFinishing) {
            releaseScreen()
        }
    }

    override fun onStop() {
        super.onStop()

        robot.removeNlpListener(this)
        robot.removeOnRobotReadyListener(this)
        robot.removeOnBatteryStatusChangedListener(this)

        // restart is true unless the settings path has cleared it, so leaving this screen any
        // other way ends the task and restarts the app.
        if (restart) {
            finishAffinity()
            GoBotTemi.restart()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        releaseScreen()
        toolbarHandler.removeCallbacksAndMessages(null)
    }

    private fun releaseScreen() {
        if (destroyed) {
            return
        }
        findViewById<NetworkConnectionIcon>(R.id.view_network_connection_icon).let {
            it.stopMonitoring()
        }
        destroyed = true
    }

    override fun onRobotReady(isReady: Boolean) {
        Logger.i("onRobotReady $isReady")
        isRobotReady = isReady
        // When ready, this pushes battery data with publishing, registers the activity info (with
        // meta-data) with the robot and copies the robot's saved locations into DataHelper. A
        // missing activity is logged, and the locations are still copied.
        if (isReady) {
            setBatteryStatus(robot.batteryData, true)

            try {
                val activityInfo = packageManager.getActivityInfo(componentName, PackageManager.GET_META_DATA)
                robot.onStart(activityInfo)
            } catch (e: PackageManager.NameNotFoundException) {
                Logger.e("Unexpected Error", e)
                // 錯誤
            }

            DataHelper.locationList = savedLocations
        }
    }

    // Reads the robot's location list again on each access.
    private val savedLocations: Array<String>
        get() = robot.locations.toTypedArray()

    override fun onNlpCompleted(nlpResult: NlpResult) {
        Logger.i("onNlpCompleted $nlpResult")

        // Only the "open.setting" action is handled; any other action is ignored.
        when (nlpResult.action) {
            "open.setting" -> {
                onProductIconLongPress()
            }
        }
    }


    override fun onBatteryStatusChanged(batteryData: BatteryData?) {
        Logger.i("onBatteryStatusChanged $batteryData")

        setBatteryStatus(batteryData, true)
    }



    // Each call builds a new fragment instance; an unknown id gives null, so navigateToFragment
    // then does nothing.
    private fun getFragment(fragmentId: Int): Fragment? {
        return when(fragmentId) {
            FragmentId.FOOD_DELIVERY_READY_FRAGMENT.id -> FoodDeliveryReadyFragment()
            FragmentId.FOOD_DELIVERY_FRAGMENT.id -> FoodDeliveryFragment()
            else -> null
        }
    }

    fun navigateToFragment(fragmentId: Int) {

        getFragment(fragmentId)?.let { fragment ->
            supportFragmentManager.beginTransaction().let { transaction ->
                transaction.replace(R.id.fragment_delivery_view, fragment)
                // A late caller (the start sound ending after the screen was left) finds the state
                // saved; its change is dropped instead of throwing.
                transaction.commitAllowingStateLoss()
            }
        }
    }

    override fun onClickSetting() {
        // The dialog callback holds the activity weakly. It clears restart before finish so that
        // onStop opens settings instead of restarting the app.
        val weakReference = WeakReference<FoodDeliveryActivity>(this)

        PasswordDialogFragment.newInstance(null) {
            weakReference.get()?.let { activity ->
                activity.restart = false
                activity.startActivity(Intent(activity, SettingsActivity::class.java))
                activity.finish()
            }
        }.show(supportFragmentManager.beginTransaction(), "PasswordDialog")
    }

    internal fun onProductIconLongPress() {

        // The long-press runnable and voice results can arrive after the activity is gone, so
        // views are not touched then.
        if (isDestroyed) {
            Logger.d("isDestroyed")
            return
        }

        findViewById<CustomToolbar>(R.id.viewGroup_delivery_toolbar)?.let {
            // Only an invisible toolbar is revealed, so presses while it is shown do not queue
            // extra hide callbacks.
            if (it.visibility == View.INVISIBLE) {
                findViewById<CustomToolbar>(R.id.viewGroup_delivery_toolbar).setOnClickListener(this)
                setBatteryStatus(robot.batteryData, true)
                it.visibility = View.VISIBLE
                it.animate()?.let {
                    it.alpha(1f)
                    it.duration = fadeDuration
                    it.start()
                    // Clears any listener left on the shared animator from an earlier animation.
                    it.setListener(null)
                }
                // 隱藏按鈕
                toolbarHandler.postDelayed({ it.visibility = View.INVISIBLE
                    it.alpha = 0f
                }, displayDuration)
            }
        }
    }



    private fun setBatteryStatus(batteryData: BatteryData?, publish: Boolean = false) {
        // Without battery data, only the indicator is hidden; the Device fields and MQTT are left
        // untouched.
        if (batteryData == null) {
            findViewById<CustomToolbar>(R.id.viewGroup_delivery_toolbar).hiddenBattery()
            return
        }

        findViewById<CustomToolbar>(R.id.viewGroup_delivery_toolbar).setBatteryInfo(batteryData.batteryPercentage, batteryData.isCharging)

        Device.currentBattery = batteryData.batteryPercentage

        // Example: charging at 80% sets isCharging, publishes the CHARGING state and then "80" on
        // the battery topic; when not charging, the flag is cleared and only the percentage is
        // published.
        if (publish) {
            if (batteryData.isCharging) {
                Device.isCharging = true
                MQTTManager.shared.publishCurrentState(MQTTManager.RobotState.CHARGING)
            }
            else {
                Device.isCharging = false
            }

            MQTTManager.shared.publishMessageToBroker(MQTTManager.batteryTopic, batteryData.batteryPercentage.toString())
        }
    }


    // Events are delivered on a background thread, so the view update is posted to the UI thread.
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onConnectionStatusEvent(event: MQTTManager.Event.ConnectionStatus) {
        runOnUiThread {
            findViewById<ServerConnectionIcon>(R.id.view_server_connection_icon).connection(event.isConnected)
        }
    }

    // Ids passed to navigateToFragment and mapped to fragments by getFragment.
    enum class FragmentId(
        val id: Int,
    ) {
        FOOD_DELIVERY_READY_FRAGMENT(0),
        FOOD_DELIVERY_FRAGMENT(1)
    }
}
