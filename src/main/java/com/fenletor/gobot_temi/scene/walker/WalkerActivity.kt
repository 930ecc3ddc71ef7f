/*
 * Runs the walker screen, which swaps a ready fragment and a walking fragment inside one container
 * and watches the temi robot's readiness and battery. Battery readings from either listener go
 * through setBatteryStatus, which updates the toolbar and the shared Device fields and may call
 * goToCharge to send the robot to Device.baseLocation. Robot listeners are added in onStart and
 * removed in onStop, and every stop restarts the app unless restart was cleared by the settings
 * path. A long press on the product icon fades in the hidden toolbar for a fixed time.
 */
package com.fenletor.gobot_temi.scene.walker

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
import com.robotemi.sdk.Robot
import com.robotemi.sdk.listeners.OnBatteryStatusChangedListener
import com.robotemi.sdk.listeners.OnRobotReadyListener
import com.fenletor.gobot_temi.GoBotTemi
import com.fenletor.gobot_temi.R
import com.fenletor.gobot_temi.mqtt.MQTTManager
import com.fenletor.gobot_temi.other.Device
import com.fenletor.gobot_temi.other.ProductIconLongPressListener
import com.fenletor.gobot_temi.other.WorkingMode
import com.fenletor.gobot_temi.scene.extension.BluetoothConnectionIcon
import com.fenletor.gobot_temi.scene.extension.CustomToolbar
import com.fenletor.gobot_temi.scene.extension.NetworkConnectionIcon
import com.fenletor.gobot_temi.scene.settings.PasswordDialogFragment
import com.fenletor.gobot_temi.scene.settings.SettingsActivity
import com.fenletor.gobot_temi.sound.SoundPlayer
import java.lang.ref.WeakReference

class WalkerActivity: AppCompatActivity(), OnRobotReadyListener, OnBatteryStatusChangedListener, CustomToolbar.Listener {
    private val robot = Robot.getInstance()
    private lateinit var longPressRunnable: Runnable
    private val longPressHandler = Handler()
    private val toolbarHandler = Handler()
    /**
     * Only the settings dialog's success callback sets this to false, so leaving for settings is
     * the one shown exit that skips finishAffinity and GoBotTemi.restart in onStop.
     */
    var restart = true  //用來判斷是否需要重新開啟app
    /**
     * Set at the end of releaseScreen so its body runs at most once, whether reached from onPause
     * or onDestroy.
     */
    private var destroyed = false
    private var isRobotReady = false
    /**
     * Fade-in time of the toolbar, in milliseconds.
     */
    private val fadeDuration: Long = 500
        get() = field
    /**
     * The toolbar hides 15 000 ms (15 s) after a long press shows it.
     */
    private val displayDuration: Long = 15_000
        get() = field

    /**
     * navigateToFragment maps each id to a fragment; any other Int gives no fragment and no
     * transaction.
     */
    enum class FragmentId(val id: Int) {
        WALKER_READY_FRAGMENT(0),
        WALKER_FRAGMENT(1);
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_walker)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        // The posted runnable holds the activity only weakly, so a long press still pending after
        // the activity is gone calls nothing.
        val weakReference: WeakReference<WalkerActivity> = WeakReference(this)
        longPressRunnable = Runnable {
            val weakThis = weakReference.get()
            weakThis?.onProductIconLongPress()
        }

        val iconView: View = findViewById(R.id.view_walker_toolbar_button)
        iconView.setOnTouchListener(ProductIconLongPressListener(longPressHandler, longPressRunnable))
        // The container stays empty until the start sound finishes; only then is the ready
        // fragment shown.
        SoundPlayer.shared.startPlayer(object: SoundPlayer.SoundListener{
            override fun onFinish() {
                navigateToFragment(FragmentId.WALKER_READY_FRAGMENT.id)
            }
        })
        findViewById<NetworkConnectionIcon>(R.id.view_network_connection_icon).startMonitoring()
        findViewById<BluetoothConnectionIcon>(R.id.view_bluetooth_connection_icon).startMonitoring()
        GoBotTemi.setPreferenceAsString(R.string.pref_working_mode_key, WorkingMode.WALKER.value)
    }

    override fun onStart() {
        super.onStart()
        MQTTManager.shared.endService()
        // Paired with the removals in onStop, so callbacks arrive only while the activity is
        // started.
        robot.addOnRobotReadyListener(this)
        robot.addOnBatteryStatusChangedListener(this)
    }

    override fun onPause() {
        super.onPause()
        longPressHandler.removeCallbacks(longPressRunnable)
        // Screen resources are released here only when finishing; an ordinary pause keeps the
        // icons monitoring.
        if(isFinishing) {
            releaseScreen()
        }
    }

    override fun onStop() {
        super.onStop()
        robot.removeOnRobotReadyListener(this)
        robot.removeOnBatteryStatusChangedListener(this)
        if (restart) {
            finishAffinity()
            GoBotTemi.restart()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // releaseScreen() may already have run from onPause when finishing; the destroyed flag makes the
        // second call a no-op.
        releaseScreen()
        toolbarHandler.removeCallbacksAndMessages(null)
    }

    private fun releaseScreen() {
        if (destroyed) return
        findViewById<NetworkConnectionIcon>(R.id.view_network_connection_icon).stopMonitoring()
        findViewById<BluetoothConnectionIcon>(R.id.view_bluetooth_connection_icon).stopMonitoring()
        // Any movement in progress is stopped when the screen is released.
        robot.stopMovement()
        destroyed = true
    }

    //robot 狀態
    override fun onRobotReady(isReady: Boolean) {
        Logger.i("onRobotReady $isReady")
        isRobotReady = isReady
        // A not-ready robot returns before battery data is read or robot.onStart is called.
        if (!isReady) { return }
        setBatteryStatus(robot.batteryData)
        try {
            // Lookup failure is only logged, and robot.onStart is then skipped.
            val activityInfo = packageManager.getActivityInfo(componentName, PackageManager.GET_META_DATA)
            robot.onStart(activityInfo)
        } catch (e: PackageManager.NameNotFoundException) {
            Logger.e("Unexpected Error", e)
        }
    }

    //Battery 狀態
    override fun onBatteryStatusChanged(batteryData: BatteryData?) {
        Logger.i("onBatteryStatusChanged $batteryData")
        setBatteryStatus(batteryData)
    }

    fun navigateToFragment(fragmentId: Int, location: String? = null) {
        val targetFragment: Fragment? = when(fragmentId) {
            FragmentId.WALKER_READY_FRAGMENT.id -> WalkerReadyFragment()
            // A null location creates WalkerFragment with its no-argument constructor.
            FragmentId.WALKER_FRAGMENT.id -> location?.let { WalkerFragment.newInstance(it)} ?: WalkerFragment()
            else -> null
        }
        targetFragment?.let {
            // A late caller (the start sound ending after the screen was left) finds the state
            // saved; its change is dropped instead of throwing.
            supportFragmentManager.beginTransaction().apply { replace(R.id.fragment_walker_view, it) }.commitAllowingStateLoss()
        }
    }

    //setting 鍵
    override fun onClickSetting() {
        val weakActivity: WeakReference<WalkerActivity> = WeakReference(this)
        val dialog: PasswordDialogFragment = PasswordDialogFragment.newInstance(null) {
            val strongActivity: WalkerActivity? = weakActivity.get()
            // Clearing restart before finish stops onStop from restarting the app on the way to
            // SettingsActivity.
            strongActivity?.let {
                it.restart = false
                it.startActivity(Intent(it, SettingsActivity::class.java))
                it.finish()
            }
        }
        dialog.show(supportFragmentManager.beginTransaction(),"PasswordDialog")
    }

    fun onProductIconLongPress() {
        // A long press delivered after destruction would find no views, so it is ignored.
        if (isDestroyed) {
            Logger.d("isDestroyed")
            return
        }
        val toolbar: CustomToolbar? = findViewById(R.id.viewGroup_walker_toolbar)
        toolbar?.let {
            // Only an invisible toolbar is shown, so repeated long presses while it is visible
            // schedule no extra hide callbacks.
            if (it.visibility == View.INVISIBLE) {
                // Toolbar clicks, including onClickSetting, are routed to this activity as its
                // Listener.
                findViewById<CustomToolbar>(R.id.viewGroup_walker_toolbar).setOnClickListener(this)
                setBatteryStatus(robot.batteryData)
                it.visibility = View.VISIBLE
                it.animate()?.let{
                    it.alpha(1f)
                    it.duration = fadeDuration
                    it.start()
                    it.setListener(null)
                }
                // Resetting alpha to 0 makes the next long press fade in from transparent;
                // onDestroy removes this callback if it is still pending.
                toolbarHandler.postDelayed({
                    toolbar.visibility = View.INVISIBLE
                    toolbar.alpha = 0f
                },displayDuration)
            }
        }
    }

    /**
     * A null reading hides the battery display and leaves the Device fields unchanged.
     */
    private fun setBatteryStatus(batteryData: BatteryData?) {
        batteryData?.let {
            findViewById<CustomToolbar>(R.id.viewGroup_walker_toolbar)
                .setBatteryInfo(batteryData.batteryPercentage, batteryData.isCharging)
            Device.currentBattery = it.batteryPercentage
            // Strictly below the threshold: with a threshold of 20, a reading of 19 is low and
            // calls goToCharge, but a reading of 20 is not low.
            if (it.batteryPercentage < Device.lowEnergy) {
                Device.isLowEnergy = true
                goToCharge(batteryData.isCharging)
            } else {
                Device.isLowEnergy = false
            }
        } ?: run { findViewById<CustomToolbar>(R.id.viewGroup_walker_toolbar).hiddenBattery() }
    }

    /**
     * Navigation happens only while the ready fragment fills the container. Once the walking
     * fragment replaces it, later low-battery readings do not navigate again.
     */
    fun goToCharge(isCharging: Boolean) {
        if(supportFragmentManager.findFragmentById(R.id.fragment_walker_view) is WalkerReadyFragment) {
            // A robot that is already charging, or one for which Device.isTrip is true, stays on
            // the ready screen.
            if (!isCharging && !Device.isTrip) {
                navigateToFragment(FragmentId.WALKER_FRAGMENT.id, Device.baseLocation)
            }
        }
    }
}
