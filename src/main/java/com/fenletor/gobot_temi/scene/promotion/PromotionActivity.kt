/*
 * Runs the promoter working mode on the temi robot: it saves and announces the mode, then swaps a
 * ready fragment and a promotion fragment inside one container. Control arrives from the startup
 * sound finishing, from robot SDK callbacks for readiness and battery, and from MQTT events
 * delivered through EventBus on a background thread. Each of these inputs hops to the UI thread
 * and mostly ends in navigateToFragment. Pending promotion data and battery flags are shared
 * through DataHelper and Device. A hidden toolbar with settings appears after a long press on the
 * product icon.
 */
package com.fenletor.gobot_temi.scene.promotion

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
import com.fenletor.gobot_temi.scene.patroller.PatrollerActivity
import com.fenletor.gobot_temi.scene.settings.PasswordDialogFragment
import com.fenletor.gobot_temi.scene.settings.SettingsActivity
import com.fenletor.gobot_temi.scene.usher.UsherActivity
import com.fenletor.gobot_temi.sound.SoundPlayer
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.lang.ref.WeakReference

class PromotionActivity : AppCompatActivity(),
    OnRobotReadyListener,
    OnBatteryStatusChangedListener,
    CustomToolbar.Listener {

    /**
     * Makes releaseScreen() run only once, though it is called from onPause when finishing and again
     * from onDestroy.
     */
    private var destroyed = false
    /**
     * Listeners are added to this robot instance in onStart and removed in onStop, so SDK
     * callbacks only arrive while the activity is started.
     */
    private val robot: Robot = Robot.getInstance()
    /**
     * Set only by onRobotReady. Every MQTT task handler returns early while it is false, so tasks
     * that arrive before the robot is ready are dropped, not queued.
     */
    private var isRobotReady: Boolean = false

    /**
     * The toolbar fades in over 500 ms, stays for 15000 ms, then is hidden at once with no fade
     * out.
     */
    private val fadeDuration = 500L
    private val displayDuration = 15000L

    /**
     * Built in onCreate because it captures a weak reference to the activity; onPause removes it
     * from longPressHandler so a press in progress cannot fire after the pause.
     */
    private lateinit var longPressRunnable: Runnable
    private val longPressHandler = Handler()
    private val toolbarHandler = Handler()

    /**
     * These ids are the plain ints that navigateToFragment switches on.
     */
    enum class FragmentId(val id: Int) {
        PROMOTION_READY_FRAGMENT(0),
        PROMOTION_FRAGMENT(1)
    }

    /**
     * Read anew from the robot on every access. Callers lowercase the incoming name but compare it
     * to saved entries as they are, so a saved name with capitals never matches.
     */
    private val savedLocations: Array<String>
        get() = robot.locations.toTypedArray()

    // region Activity
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_promotion)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        // The runnable reaches the activity only through this weak reference, so once the activity
        // is collected a late callback does nothing.
        val weakActivity = WeakReference(this)
        longPressRunnable = object : Runnable {
            override fun run() {
                weakActivity.get()?.onProductIconLongPress()
            }
        }
        findViewById<View>(R.id.view_promotion_toolbar_button).setOnTouchListener(
            ProductIconLongPressListener(
                longPressHandler,
                longPressRunnable
            )
        )
        // If a promotion is already pending, runPromotion has chosen the screen, so the ready
        // fragment is shown only when nothing is pending.
        SoundPlayer.shared.startPlayer(object : SoundPlayer.SoundListener {
            override fun onFinish() {
                // Show the ready screen after the sound unless a promotion is pending
                if (DataHelper.changePromoterInit == null)
                    navigateToFragment(FragmentId.PROMOTION_READY_FRAGMENT.id)
            }
        })
        findViewById<NetworkConnectionIcon>(R.id.view_network_connection_icon).startMonitoring()
        findViewById<BluetoothConnectionIcon>(R.id.view_bluetooth_connection_icon).startMonitoring()

        // save working mode
        GoBotTemi.setPreferenceAsString(
            R.string.pref_working_mode_key,
            WorkingMode.PROMOTER.value
        )
        // The mode is posted as an EventBus event on MQTTManager.modeTopic, not sent to the broker
        // directly.
        EventBus.getDefault().post(
            PaperCupPhone.Event.Topic.PublishMessage(
                MQTTManager.modeTopic,
                WorkingMode.PROMOTER.value,
                1,
                false
            )
        )
    }

    override fun onStart() {
        super.onStart()
        // The icon is seeded from the current state because connection events only arrive while
        // registered, between onResume and onPause.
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
        longPressHandler.removeCallbacks(longPressRunnable)
        // Only a finishing pause releases the screen; onDestroy calls releaseScreen again and the
        // destroyed flag turns that second call into a no-op.
        if (isFinishing) releaseScreen()
    }

    override fun onStop() {
        super.onStop()
        robot.removeOnRobotReadyListener(this)
        robot.removeOnBatteryStatusChangedListener(this)
        // restart stays true unless a mode switch or the settings dialog cleared it. Any other
        // stop therefore closes every activity in the task and restarts the app.
        if (restart) {
            finishAffinity()
            GoBotTemi.restart()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        releaseScreen()
        // Drops a pending toolbar hide so it cannot touch views after destroy.
        toolbarHandler.removeCallbacksAndMessages(null)
    }

    private fun releaseScreen() {
        if (destroyed) return
        findViewById<NetworkConnectionIcon>(R.id.view_network_connection_icon).stopMonitoring()
        findViewById<BluetoothConnectionIcon>(R.id.view_bluetooth_connection_icon).stopMonitoring()
        // Stops any motion that a promotion or homing run started.
        robot.stopMovement()
        destroyed = true
    }
    // endregion

    // region Bind
    override fun onRobotReady(isReady: Boolean) {
        Logger.i("onRobotReady $isReady")
        this.isRobotReady = isReady
        if (!isReady) return
        // A promotion that was stored before the robot became ready is started here.
        if (DataHelper.changePromoterInit != null) runPromotion()
        else Logger.i("ChangePromoterInit: ${DataHelper.changePromoterInit}")
        // Publishes the battery once on readiness; after that, onBatteryStatusChanged keeps it
        // current.
        setBatteryStatus(robot.batteryData, true)

        try {
            val activityInfo = packageManager.getActivityInfo(
                componentName, PackageManager.GET_META_DATA
            )
            // NameNotFoundException is only logged, so the robot then goes without this activity's
            // metadata.
            robot.onStart(activityInfo)
        } catch (e: PackageManager.NameNotFoundException) {
            Logger.e("Unexpected Error", e)
        }
    }

    override fun onBatteryStatusChanged(batteryData: BatteryData?) {
        Logger.i("onBatteryStatusChanged $batteryData")
        setBatteryStatus(batteryData, true)
    }
    // endregion

    // region Subscribe
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onConnectionStatusEvent(event: MQTTManager.Event.ConnectionStatus) {
        // These handlers run on a background thread, so views are only touched inside
        // runOnUiThread.
        runOnUiThread {
            findViewById<ServerConnectionIcon>(R.id.view_server_connection_icon).connection(
                event.isConnected
            )
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onMessageEvent(event: MQTTManager.Event.PromotionTask) {
        // The readiness check runs on the background thread before the hop to the UI thread.
        if (!isRobotReady) return
        runOnUiThread {
            // The stored promotion is replaced even by null; a null result only logs the response.
            DataHelper.changePromoterInit = event.response.onChangeInit
            if (DataHelper.changePromoterInit != null) runPromotion()
            else Logger.e("Event Response: ${event.response}")
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onMessageEvent(event: MQTTManager.Event.SwitchModeTask) {
        if (!isRobotReady) return
        runOnUiThread {
            run weak@{
                val weakActivity = WeakReference(this)
                val activity = weakActivity.get() ?: return@weak
                // Only USHER and PATROLLER switch screens. Any other mode, PROMOTER included,
                // yields a null intent and nothing happens. Usher gets its init data carried over,
                // while patroller routes are cleared.
                val mode = event.switchModeResponse.mode
                // clear old data
                val intent =
                    if (mode == WorkingMode.USHER.value) {
                        DataHelper.changeUsherInit = event.switchModeResponse.onChangeInit
                        Intent(activity, UsherActivity::class.java)
                    } else if (mode == WorkingMode.PATROLLER.value) {
                        DataHelper.patrolRoutes = arrayListOf()
                        Intent(activity, PatrollerActivity::class.java)
                    } else null
                // run new activity
                if (intent != null) {
                    // Cleared before finish so the onStop that follows does not restart the app.
                    activity.restart = false
                    activity.startActivity(intent)
                    activity.finish()
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onMessageEvent(event: MQTTManager.Event.ChargeTask) {
        if (!isRobotReady) return
        runOnUiThread {
            // A charge task sends the robot home: the promotion fragment gets Device.baseLocation
            // with the HOMING state.
            navigateToFragment(
                FragmentId.PROMOTION_FRAGMENT.id,
                Device.baseLocation,
                MQTTManager.RobotState.HOMING
            )
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onMessageEvent(event: MQTTManager.Event.WakeUpTask) {
        if (!isRobotReady) return
        runOnUiThread {
            // Uses the first READY action only; its location must also be one of the robot's saved
            // locations.
            val location = event.actionResponse.actions.find {
                it.action == RobotAction.READY.value
            }
            if (location != null) {
                val isFound = savedLocations.find { it == location.location.toLowerCase() }
                // Returning the log call's value simply leaves the lambda.
                if (isFound == null) return@runOnUiThread Logger.i("No ${location.location} Location")
                SoundPlayer.shared.stop()
                navigateToFragment(
                    FragmentId.PROMOTION_FRAGMENT.id,
                    location.location,
                    MQTTManager.RobotState.INITIALING
                )
            } else {
                Logger.i("No Ready Location")
            }
        }
    }

    private fun runPromotion() {
        // Requires a pending promotion with non-null locations; either being null throws.
        val initData = DataHelper.changePromoterInit!!
        for ((index, location) in initData.locations!!.withIndex()) {
            // Every location must be saved on the robot. With ["Hall", "Door"] and saved ["hall"],
            // "hall" matches, "door" does not, so the pending promotion is cleared and nothing is
            // shown. An empty list never enters the loop, so nothing is shown and the pending data
            // is kept.
            if (savedLocations.find { it == location.toLowerCase() } == null) {
                Logger.i("No $location Location")
                DataHelper.changePromoterInit = null
                return
            }
            if (initData.locations.lastIndex == index) {
                // Navigation happens only when the loop reaches the last index, which means every
                // location was found.
                navigateToFragment(FragmentId.PROMOTION_FRAGMENT.id)
            }
        }
    }
    // endregion

    // region View
    fun navigateToFragment(
        fragmentId: Int,
        location: String? = null,
        robotState: MQTTManager.RobotState? = null
    ) {
        // For the promotion fragment, location plus state uses newInstance(location, state) and
        // location alone uses newInstance(location). Without a location the state is ignored and a
        // default fragment is made. An unknown id leaves the screen unchanged.
        val newFragment = when (fragmentId) {
            FragmentId.PROMOTION_READY_FRAGMENT.id -> PromotionReadyFragment()
            FragmentId.PROMOTION_FRAGMENT.id -> {
                var fragment: PromotionFragment? = null
                if (location != null) {
                    fragment = robotState?.let {
                        PromotionFragment.newInstance(location, it)
                    } ?: PromotionFragment.newInstance(location)
                }
                fragment ?: PromotionFragment()
            }
            else -> null
        }
        if (newFragment != null) {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.replace(R.id.fragment_promotion_view, newFragment)
            // A late caller (the start sound ending after the screen was left) finds the state
            // saved; its change is dropped instead of throwing.
            transaction.commitAllowingStateLoss()
        }
    }
    // endregion

    // region CustomToolbar.Listener

    private var restart = true
    override fun onClickSetting() {
        val weakActivity = WeakReference(this)
        // The lambda given to the dialog clears restart first, so the onStop after finish does not
        // relaunch the app, then opens settings.
        PasswordDialogFragment.newInstance(null) {
            run weak@{
                val activity = weakActivity.get() ?: return@weak
                activity.restart = false
                activity.startActivity(Intent(activity, SettingsActivity::class.java))
                activity.finish()
            }
        }.show(supportFragmentManager.beginTransaction(), "PasswordDialog")
    }
    // endregion

    internal fun onProductIconLongPress() {
        // A long press runnable can fire after the activity is gone, so it returns here.
        if (isDestroyed) {
            Logger.d("isDestroyed"); return
        }
        val toolbar = findViewById<CustomToolbar>(R.id.viewGroup_promotion_toolbar)
        // Acts only while the toolbar is invisible, so repeated presses during display do not
        // queue extra hide callbacks.
        if (toolbar != null && toolbar.visibility == View.INVISIBLE) {
            findViewById<CustomToolbar>(R.id.viewGroup_promotion_toolbar).setOnClickListener(this)
            // Refreshes the battery shown on the toolbar without publishing it.
            setBatteryStatus(robot.batteryData, false)
            toolbar.visibility = View.VISIBLE
            toolbar.animate()?.apply {
                alpha(1f)
                duration = fadeDuration
                start()
                setListener(null)
            }

            toolbarHandler.postDelayed(
                object : Runnable {
                    override fun run() {
                        toolbar.visibility = View.INVISIBLE
                        // Alpha goes back to 0 so the next reveal fades in from transparent.
                        toolbar.alpha = 0f
                    }
                },
                displayDuration
            )
        }
    }

    /**
     * publish is true for robot callbacks and false for the toolbar refresh. The low energy check
     * runs on every call, so opening the toolbar can also send the robot to charge.
     */
    private fun setBatteryStatus(batteryData: BatteryData?, publish: Boolean = false) {
        if (batteryData == null) findViewById<CustomToolbar>(R.id.viewGroup_promotion_toolbar).hiddenBattery()
        else {
            findViewById<CustomToolbar>(R.id.viewGroup_promotion_toolbar).setBatteryInfo(
                batteryData.batteryPercentage,
                batteryData.isCharging
            )
            Device.currentBattery = batteryData.batteryPercentage
            if (publish) {
                // While charging, the CHARGING state is published before the percentage; either
                // way the percentage goes to batteryTopic.
                if (batteryData.isCharging) {
                    Device.isCharging = true
                    MQTTManager.shared.publishCurrentState(MQTTManager.RobotState.CHARGING)
                } else
                    Device.isCharging = false
                MQTTManager.shared.publishMessageToBroker(
                    MQTTManager.batteryTopic, batteryData.batteryPercentage.toString()
                )
            }
            // The comparison is strict. With lowEnergy at 20, a reading of 20 is not low, but 19
            // sets the flag and calls goToCharge.
            if (batteryData.batteryPercentage < Device.lowEnergy) {
                Device.isLowEnergy = true; goToCharge(batteryData.isCharging)
            } else
                Device.isLowEnergy = false
        }
    }

    fun goToCharge(isCharging: Boolean) {
        val currentFragment =
            supportFragmentManager.findFragmentById(R.id.fragment_promotion_view)
        // Homing starts only from the ready fragment while not charging and not on a trip. During
        // a promotion, low battery only sets the flag.
        if (currentFragment is PromotionReadyFragment && !isCharging && !Device.isTrip) {
            navigateToFragment(
                FragmentId.PROMOTION_FRAGMENT.id,
                Device.baseLocation,
                MQTTManager.RobotState.HOMING
            )
        }
    }
}
