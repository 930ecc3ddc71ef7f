/*
 * Runs the robot's patrol mode: one container shows either a ready fragment or a patrol fragment,
 * and the screen switches between them on MQTT task events received through EventBus, on the start
 * sound finishing, and on low battery. On creation it stores and publishes the patroller working
 * mode. Robot SDK listeners live from onStart to onStop, and EventBus registration lives from
 * onResume to onPause. Battery readings update the toolbar, the shared Device state and the
 * broker, and may send the robot to its base. Stopping the screen calls finishAffinity and
 * GoBotTemi.restart unless a mode switch or the settings path cleared the restart flag first.
 */
package com.fenletor.gobot_temi.scene.patroller

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.kevincheng.papercupphone.PaperCupPhone
import com.orhanobut.logger.Logger
import com.robotemi.sdk.BatteryData
import com.robotemi.sdk.Robot
import com.robotemi.sdk.listeners.OnBatteryStatusChangedListener
import com.robotemi.sdk.listeners.OnRobotReadyListener
import com.fenletor.gobot_temi.GoBotTemi
import com.fenletor.gobot_temi.R
import com.fenletor.gobot_temi.mqtt.MQTTManager
import com.fenletor.gobot_temi.other.DataHelper
import com.fenletor.gobot_temi.other.Device
import com.fenletor.gobot_temi.other.ProductIconLongPressListener
import com.fenletor.gobot_temi.other.RobotAction
import com.fenletor.gobot_temi.other.WorkingMode
import com.fenletor.gobot_temi.scene.extension.BluetoothConnectionIcon
import com.fenletor.gobot_temi.scene.extension.CustomToolbar
import com.fenletor.gobot_temi.scene.extension.NetworkConnectionIcon
import com.fenletor.gobot_temi.scene.extension.ServerConnectionIcon
import com.fenletor.gobot_temi.scene.promotion.PromotionActivity
import com.fenletor.gobot_temi.scene.settings.PasswordDialogFragment
import com.fenletor.gobot_temi.scene.settings.SettingsActivity
import com.fenletor.gobot_temi.scene.usher.UsherActivity
import com.fenletor.gobot_temi.sound.SoundPlayer
import java.lang.ref.WeakReference
import java.util.Locale
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PatrollerActivity : AppCompatActivity(), OnRobotReadyListener, OnBatteryStatusChangedListener, CustomToolbar.Listener {

    /**
     * Read from the robot on each access, so a location saved after startup still matches. Callers
     * lowercase only the incoming name, never these stored names.
     */
    private val savedLocations: Array<String>
        get() = robot.locations.toTypedArray()

    /**
     * Ids accepted by navigateToFragment: 0 shows the ready fragment and 1 the patrol fragment.
     * Any other id is ignored there.
     */
    enum class FragmentId(val id: Int) {
        PATROLLER_READY_FRAGMENT(0),
        PATROLLER_FRAGMENT(1)
    }

    /**
     * Guards releaseScreen so stopping monitoring and movement happens once, even though both
     * onPause (while finishing) and onDestroy call it.
     */
    private var destroyed = false
    /**
     * Set by onRobotReady. Each task handler below returns early while this is false, so tasks
     * that arrive before the SDK is ready are dropped, not queued.
     */
    private var isRobotReady = false
    /**
     * Stays true unless a mode switch or the settings dialog clears it before finishing. While
     * true, any onStop, including going to the background, restarts the app.
     */
    private var restart = true
    private val robot = Robot.getInstance()
    private lateinit var longPressRunnable: Runnable
    /**
     * Its pending long press runnable is removed in onPause.
     */
    private val longPressHandler = Handler()
    /**
     * Holds the delayed toolbar hide; onDestroy drops everything posted to it.
     */
    private val toolbarHandler = Handler()
    private val fadeDuration: Long = 500 // 0.5 second
    /**
     * How long the toolbar stays visible after a long press before it is hidden again.
     */
    private val displayDuration: Long = 15000 // 15 seconds

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_patroller)

        // Weak reference so the long press callback does not leak the activity
        val weakReference = WeakReference(this)

        // Keep the soft keyboard hidden
        this@PatrollerActivity.window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
        )

        // Initialize product icon view
        longPressRunnable = Runnable { weakReference.get()?.onProductIconLongPress() }
        // Because the runnable reaches the activity only through the weak reference, a press still
        // queued after the activity is collected does nothing.
        findViewById<View>(R.id.view_patroller_toolbar_button).setOnTouchListener(
            ProductIconLongPressListener(
                longPressHandler,
                longPressRunnable
            )
        )

        // Start player
        SoundPlayer.shared.startPlayer(object : SoundPlayer.SoundListener {
            override fun onFinish() {
                // The ready fragment is first placed here, when the start sound ends, rather than
                // in onCreate.
                navigateToFragment(FragmentId.PATROLLER_READY_FRAGMENT.id)
            }
        })

        // Start observer
        findViewById<NetworkConnectionIcon>(R.id.view_network_connection_icon).startMonitoring()
        findViewById<BluetoothConnectionIcon>(R.id.view_bluetooth_connection_icon).startMonitoring()
        // The preference is written before the same value is published, so the stored mode and the
        // announced mode agree.
        GoBotTemi.setPreferenceAsString(R.string.pref_working_mode_key, WorkingMode.PATROLLER.value)

        // Publish working mode
        EventBus.getDefault().post(
            PaperCupPhone.Event.Topic.PublishMessage(
                MQTTManager.modeTopic,
                WorkingMode.PATROLLER.value,
                1,
                false
            )
        )
    }

    override fun onStart() {
        super.onStart()
        // Syncs the icon with the current state, because connection events posted while EventBus
        // is unregistered (before onResume) never reach this screen.
        findViewById<ServerConnectionIcon>(R.id.view_server_connection_icon).connection(
            MQTTManager.shared.isConnected
        )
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
        // Stops a long press that is still pending from opening the toolbar after the screen loses
        // focus.
        longPressHandler.removeCallbacks(longPressRunnable)

        // When finishing, resources are released here rather than waiting for onDestroy; the
        // destroyed flag makes the later call a no-op.
        if (this.isFinishing) {
            releaseScreen()
        }
    }

    override fun onStop() {
        super.onStop()
        robot.removeOnRobotReadyListener(this)
        robot.removeOnBatteryStatusChangedListener(this)

        // finishAffinity closes this task's activities before the restart. The mode switch and
        // settings paths clear the flag so the activity they just started is not closed.
        if (restart) {
            finishAffinity()
            GoBotTemi.restart()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        releaseScreen()
        // Drops the pending toolbar hide so it cannot touch views after destruction.
        toolbarHandler.removeCallbacksAndMessages(null)
    }

    private fun releaseScreen() {
        if (destroyed) return
        // Finish observer
        findViewById<NetworkConnectionIcon>(R.id.view_network_connection_icon).stopMonitoring()
        findViewById<BluetoothConnectionIcon>(R.id.view_bluetooth_connection_icon).stopMonitoring()
        robot.stopMovement()

        destroyed = true
    }

    // region Robot SDK

    override fun onRobotReady(isReady: Boolean) {
        Logger.i("onRobotReady $isReady")
        isRobotReady = isReady
        // When the robot is not ready, isRobotReady is now false and incoming tasks are ignored
        // until it becomes ready again.
        if (!isReady) return

        // Set battery status
        setBatteryStatus(robot.batteryData, true)

        try {
            val activityInfo =
                packageManager.getActivityInfo(componentName, PackageManager.GET_META_DATA)
            // Hands this activity's info, with its meta-data, to the robot SDK. A missing
            // component is only logged.
            robot.onStart(activityInfo)

        } catch (e: PackageManager.NameNotFoundException) {
            Logger.e("Unexpected Error", e)
        }
    }

    override fun onBatteryStatusChanged(batteryData: BatteryData?) {
        Logger.i("onBatteryStatusChanged $batteryData")
        // Every battery change is published and rechecked against the low-energy threshold.
        setBatteryStatus(batteryData, true)
    }

    // endregion


    // region Observer

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onConnectionStatusEvent(event: MQTTManager.Event.ConnectionStatus) {
        // BACKGROUND subscribers run off the main thread, so the view update is posted to the UI
        // thread.
        runOnUiThread {
            findViewById<ServerConnectionIcon>(R.id.view_server_connection_icon).connection(
                event.isConnected
            )
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onMessageEvent(event: MQTTManager.Event.PatrollerTask) {
        // The readiness check runs on the background thread, before the hop to the UI thread.
        if (!isRobotReady) return
        runOnUiThread {
            // Routes are stored even when null, which clears any earlier route. runPatroller reads
            // them from DataHelper, not from the event.
            DataHelper.patrolRoutes = event.response.patrolRoutes
            if (DataHelper.patrolRoutes != null)
                runPatroller()
            else
                Logger.e("Event Response: ${event.response}")
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onMessageEvent(event: MQTTManager.Event.SwitchModeTask) {
        if (!isRobotReady) return
        runOnUiThread {
            val weakReference = WeakReference(this)
            val activity = weakReference.get()
            if (activity == null) return@runOnUiThread

            var intent: Intent? = null
            // Promoter mode needs a non-empty playlist, or the task is ignored. Usher mode always
            // switches. Any other mode, including patroller, does nothing.
            when (event.switchModeResponse.mode) {
                WorkingMode.PROMOTER.value -> {
                    if (DataHelper.playlist.isNullOrEmpty()) return@runOnUiThread
                    DataHelper.changePromoterInit = event.switchModeResponse.onChangeInit
                    intent = Intent(activity, PromotionActivity::class.java)
                }
                WorkingMode.USHER.value -> {
                    DataHelper.changeUsherInit = event.switchModeResponse.onChangeInit
                    intent = Intent(activity, UsherActivity::class.java)
                }
                else -> return@runOnUiThread
            }

            intent?.let {
                // Cleared before finish so the following onStop does not restart the app and close
                // the activity just started.
                activity.restart = false
                activity.startActivity(it)
                activity.finish()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onMessageEvent(event: MQTTManager.Event.ChargeTask) {
        if (!isRobotReady) return
        runOnUiThread {
            // Sends the robot to its base with the HOMING state, whatever fragment is shown and
            // whether or not it is charging.
            navigateToFragment(
                FragmentId.PATROLLER_FRAGMENT.id,
                Device.baseLocation,
                MQTTManager.RobotState.HOMING
            )
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onMessageEvent(event: MQTTManager.Event.WakeUpTask) {
        if (!isRobotReady) return
        runOnUiThread {
            // Only the first READY action is used; any later ones are ignored.
            event.actionResponse.actions.firstOrNull {
                it.action == RobotAction.READY.value
            }?.let {
                // Check is home or location
                val match = savedLocations.firstOrNull { location ->
                    location == it.location?.lowercase(Locale.getDefault())
                }

                // No location
                if (match == null) {
                    Logger.i("No Location - ${it.location}")
                    return@runOnUiThread
                }

                // Finish sound player
                SoundPlayer.shared.stop()
                // Move on
                navigateToFragment(
                    FragmentId.PATROLLER_FRAGMENT.id,
                    it.location,
                    MQTTManager.RobotState.INITIALING
                )
                return@runOnUiThread

            } ?: run {
                Logger.i("No Ready Location")
            }
        }
    }

    // endregion


    // region Task

    // 1. Patrol place
    private fun runPatroller() {
        // Checks every route name before moving. An unknown name clears the routes and aborts, so
        // a partly known route never starts. Navigation happens only at the last index: for [a, b,
        // c], indexes 0 and 1 continue and index 2 navigates once. An empty list navigates
        // nowhere.
        for ((index, location) in DataHelper.patrolRoutes!!.withIndex()) {
            val match = savedLocations.firstOrNull {
                it == location.lowercase(Locale.getDefault())
            }

            // Check robot knows location
            if (match == null) {
                Logger.i("No Location - $location")
                DataHelper.patrolRoutes = null
                return
            }

            if (DataHelper.patrolRoutes!!.lastIndex != index) continue
            // Move on
            navigateToFragment(FragmentId.PATROLLER_FRAGMENT.id)
        }
    }

    // endregion


    fun navigateToFragment(id: Int, location: String? = null, robotState: MQTTManager.RobotState? = null) {
        // The patrol fragment gets the location and state when both are given, only the location
        // when the state is null, and no arguments when the location is null. An unknown id yields
        // null, and no transaction is made.
        val fragment = when (id) {
            FragmentId.PATROLLER_READY_FRAGMENT.id -> {
                PatrollerReadyFragment()
            }
            FragmentId.PATROLLER_FRAGMENT.id -> {
                location?.let { loc ->
                    robotState?.let { PatrollerFragment.newInstance(loc, it) }
                        ?: PatrollerFragment.newInstance(loc)
                } ?: PatrollerFragment()
            }
            else -> null
        }

        fragment?.let {
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            fragmentTransaction.replace(R.id.fragment_patroller_view, it)
            // A late caller (the start sound ending after the screen was left) finds the state
            // saved; its change is dropped instead of throwing.
            fragmentTransaction.commitAllowingStateLoss()
        }
    }

    override fun onClickSetting() {
        val weakReference = WeakReference(this)
        // The callback holds the activity only weakly, and clears restart before opening settings
        // so onStop does not restart the app.
        PasswordDialogFragment.newInstance(null) {
            val activity = weakReference.get() ?: return@newInstance
            activity.restart = false
            activity.startActivity(Intent(activity, SettingsActivity::class.java))
            activity.finish()

        }.show(this.supportFragmentManager.beginTransaction(), "PasswordDialog")
    }

    internal fun onProductIconLongPress() {
        // The runnable can still fire after destruction, because the weak reference lasts until
        // collection, so destroyed activities bail out here.
        if (this.isDestroyed) {
            Logger.d("isDestroyed")
            return
        }

        val customToolbar = findViewById<CustomToolbar>(R.id.viewGroup_patroller_toolbar)

        // Acts only while the toolbar is hidden, so further long presses while it is shown do not
        // queue extra hides.
        if (customToolbar != null && customToolbar.visibility == View.INVISIBLE) {
            findViewById<CustomToolbar>(R.id.viewGroup_patroller_toolbar).setOnClickListener(this)
            // Refreshes the battery display without publishing, though the low-energy check below
            // still runs.
            setBatteryStatus(robot.batteryData)

            customToolbar.visibility = View.VISIBLE
            val animator = customToolbar.animate()
            animator?.let {
                it.alpha(1f)
                it.duration = fadeDuration
                it.start()
                it.setListener(null) // Clear the listener
            }

            // Hide the view again after the display duration
            toolbarHandler.postDelayed({
                customToolbar.visibility = View.INVISIBLE
                customToolbar.alpha = 0f
            }, displayDuration)
        }

    }

    /**
     * Only the robot-ready and battery-change callbacks pass publish as true; the toolbar refresh
     * does not.
     */
    private fun setBatteryStatus(batteryData: BatteryData?, publish: Boolean = false) {
        // Null data only hides the battery display and leaves the Device values unchanged.
        if (batteryData == null) {
            findViewById<CustomToolbar>(R.id.viewGroup_patroller_toolbar).hiddenBattery()
        } else {
            findViewById<CustomToolbar>(R.id.viewGroup_patroller_toolbar).setBatteryInfo(
                batteryData.batteryPercentage,
                batteryData.isCharging
            )
            Device.currentBattery = batteryData.batteryPercentage

            // Publish charging state & battery level
            if (publish) {
                // The CHARGING state is published only while charging. When not charging, only the
                // local flag is cleared.
                if (batteryData.isCharging) {
                    Device.isCharging = true
                    MQTTManager.shared.publishCurrentState(MQTTManager.RobotState.CHARGING)
                } else {
                    Device.isCharging = false
                }
                MQTTManager.shared.publishMessageToBroker(
                    MQTTManager.batteryTopic,
                    batteryData.batteryPercentage.toString()
                )
            }

            // Robot battery lower than 20%
            if (batteryData.batteryPercentage < Device.lowEnergy) {
                Device.isLowEnergy = true
                goToCharge(batteryData.isCharging)
            } else {
                Device.isLowEnergy = false
            }
        }
    }

    fun goToCharge(isCharging: Boolean) {
        // Homing starts only while the ready fragment is shown, the robot is not charging and
        // Device.isTrip is false. For example, a low reading while the patrol fragment is shown
        // does nothing.
        if (supportFragmentManager.findFragmentById(R.id.fragment_patroller_view) is PatrollerReadyFragment) {
            if (!isCharging && !Device.isTrip) {
                navigateToFragment(
                    FragmentId.PATROLLER_FRAGMENT.id,
                    Device.baseLocation,
                    MQTTManager.RobotState.HOMING
                )
            }
        }
    }
}
