/*
 * Runs the robot's usher screen: it hosts either a main or a guiding fragment in one container and
 * switches between them in response to robot callbacks, MQTT events, the start sound and battery
 * changes. Robot listeners are added in onStart and removed in onStop, and the EventBus is
 * registered only between onResume and onPause. MQTT events arrive on a background thread and are
 * moved to the UI thread before they touch views or swap fragments through navigateToFragment. The
 * restart flag decides whether leaving the screen restarts the whole app or hands over to another
 * activity.
 */
package com.fenletor.gobot_temi.scene.usher

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.kevincheng.papercupphone.PaperCupPhone
import com.orhanobut.logger.Logger
import com.robotemi.sdk.BatteryData
import com.robotemi.sdk.NlpResult
import com.robotemi.sdk.Robot
import com.robotemi.sdk.listeners.OnBatteryStatusChangedListener
import com.robotemi.sdk.listeners.OnDetectionStateChangedListener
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
import com.fenletor.gobot_temi.scene.promotion.PromotionActivity
import com.fenletor.gobot_temi.scene.settings.PasswordDialogFragment
import com.fenletor.gobot_temi.scene.settings.SettingsActivity
import com.fenletor.gobot_temi.sound.SoundPlayer
import java.lang.ref.WeakReference
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class UsherActivity : AppCompatActivity(),
    Robot.NlpListener,
    OnRobotReadyListener,
    OnDetectionStateChangedListener,
    OnBatteryStatusChangedListener,
    CustomToolbar.Listener {

    /**
     * Set by onRobotReady; while false, every MQTT task handler returns without acting.
     */
    private var isRobotReady: Boolean = false
    /**
     * Set at the end of releaseScreen so its cleanup runs once.
     */
    private var destroyed: Boolean = false

    private val robot: Robot = Robot.getInstance()

    private val longPressHandler = Handler()
    /**
     * Built in onCreate and posted by the toolbar's touch listener; onPause removes it so a press
     * in progress cannot fire after the screen is left.
     */
    private lateinit var longPressRunnable: Runnable
    /**
     * Filled once in onCreate from the label pairs A to Z, so it holds at most 26 entries and may
     * be empty.
     */
    private lateinit var welcomeTexts: ArrayList<WelcomeText>
    /**
     * Holds the delayed toolbar hide; onDestroy clears everything posted to it.
     */
    private val toolbarHandler = Handler()
    /**
     * Both values are in milliseconds and are used by onProductIconLongPress.
     */
    private val fadeDuration = 500L
    private val displayDuration = 15000L // 15 sec

    /**
     * When still true at onStop, the app is restarted; the settings and mode-switch paths set it
     * to false before starting their activity.
     */
    var restart = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_usher)

        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

        val weakRef = WeakReference(this)
        // The handler holds the runnable, so it reaches the activity only through a weak reference
        // and does nothing once the activity is collected.
        longPressRunnable = Runnable { weakRef.get()?.onProductIconLongPress() }

        val toolbar = findViewById<View>(R.id.view_usher_toolbar_button)
        toolbar.setOnTouchListener(ProductIconLongPressListener(longPressHandler, longPressRunnable))

        // Welcome Text
        welcomeTexts = ArrayList()

        // For example, if only the title for 'A' is set and both labels for 'B' are empty, 'A'
        // yields one entry and 'B' is skipped.
        for (c in 'A'..'Z') {
            val title = DataHelper.getLabel("apps.text.usher.welcome.title$c")
            val subTitle = DataHelper.getLabel("apps.text.usher.welcome.subtitle$c")

            // Keep the entry when at least one of the two labels is set
            if (!(title.isNullOrEmpty() && subTitle.isNullOrEmpty())) {
                welcomeTexts.add(WelcomeText(title, subTitle))
            }
        }

        SoundPlayer.shared.startPlayer(object : SoundPlayer.SoundListener {
            override fun onFinish() {
                // When a change-init request is pending, onRobotReady drives the screen through
                // returnToLocation instead, so the main fragment is shown only when there is none.
                if(DataHelper.changeUsherInit == null) {
                    navigateToFragment(FragmentId.USHER_MAIN_FRAGMENT.id)
                }
            }
        })

        // Network Connection Icon
        val networkConnectionIconView = findViewById<NetworkConnectionIcon>(R.id.view_network_connection_icon)
        // Monitoring started here is stopped in releaseScreen.
        networkConnectionIconView.startMonitoring()

        // Bluetooth Connection Icon
        val bluetoothConnectionIconView = findViewById<BluetoothConnectionIcon>(R.id.view_bluetooth_connection_icon)
        bluetoothConnectionIconView.startMonitoring()

        // Save current mode to shared preferences
        GoBotTemi.setPreferenceAsString(R.string.pref_working_mode_key, WorkingMode.USHER.value)
        // Records the mode locally and announces it over the MQTT mode topic by posting a publish
        // request on the EventBus.
        EventBus.getDefault().post(PaperCupPhone.Event.Topic.PublishMessage(MQTTManager.modeTopic, WorkingMode.USHER.value, 1, false))
    }

    override fun onStart() {
        super.onStart()

        // Server Connection Icon
        val serverConnectionIconView = findViewById<ServerConnectionIcon>(R.id.view_server_connection_icon)
        // Seeds the icon with the current status, since later changes reach it only through
        // onConnectionStatusEvent while the EventBus is registered.
        serverConnectionIconView.connection(MQTTManager.shared.isConnected)

        // Each listener added here is removed in onStop.
        robot.addOnRobotReadyListener(this)
        robot.addNlpListener(this)
        robot.addOnDetectionStateChangedListener(this)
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

        // When the activity is finishing, cleanup runs at pause, before onDestroy; otherwise
        // onDestroy performs it.
        if (isFinishing) {
            releaseScreen()
        }
    }

    override fun onStop() {
        super.onStop()

        robot.removeOnRobotReadyListener(this)
        robot.removeNlpListener(this)
        robot.removeDetectionStateChangedListener(this)
        robot.removeOnBatteryStatusChangedListener(this)

        // Any exit that did not clear restart ends every activity in the task and restarts the
        // app.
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
        // releaseScreen() is reached from both onPause and onDestroy, and this guard makes the second
        // call a no-op.
        if (destroyed) {
            return
        }

        val networkConnectionIconView = findViewById<NetworkConnectionIcon>(R.id.view_network_connection_icon)
        networkConnectionIconView.stopMonitoring()

        // Bluetooth Connection Icon
        val bluetoothConnectionIconView = findViewById<BluetoothConnectionIcon>(R.id.view_bluetooth_connection_icon)
        bluetoothConnectionIconView.stopMonitoring()

        // Stops the robot and any sound so neither outlives the screen.
        robot.stopMovement()
        SoundPlayer.shared.stop()
        destroyed = true
    }

    // Robot
    override fun onRobotReady(isReady: Boolean) {
        Logger.i("onRobotReady $isReady")

        // Stored before the early return so that a false value also blocks the MQTT handlers.
        isRobotReady = isReady

        if (!isReady) {
            return
        }

        // A pending change-init request sends the robot to its return location; otherwise the
        // start sound's callback shows the main fragment.
        if(DataHelper.changeUsherInit != null) {
            returnToLocation()
        } else {
            Logger.i("ChangeUsherInit: ${DataHelper.changeUsherInit}")
        }

        // Shows the battery and publishes it right away, since onBatteryStatusChanged fires only
        // on later changes.
        setBatteryStatus(robot.batteryData, true)

        try {
            // Passes this activity's metadata to the robot's onStart; if it cannot be found, the
            // error is only logged.
            val temiActivityInfo = packageManager.getActivityInfo(componentName, PackageManager.GET_META_DATA)
            robot.onStart(temiActivityInfo)
        } catch (e: PackageManager.NameNotFoundException) {
            Logger.e("Unexpected Error", e)
        }

    }

    private fun getSavedLocations() : Array<String> {
        val locations: List<String> = robot.locations
        return locations.toTypedArray()
    }


    override fun onNlpCompleted(nlpResult: NlpResult) {
        Logger.i("onNlpCompleted $nlpResult")

        // Only the "open.setting" action is handled; it reveals the toolbar exactly as a long
        // press does.
        when (nlpResult.action) {
            "open.setting" ->
                onProductIconLongPress()
            else -> {}
        }
    }

    override fun onDetectionStateChanged(state: Int) {
        // Greets only on a detection while nothing is being spoken, and only when the main
        // fragment is shown and not animating; if the list is empty, nothing happens.
        if (state == OnDetectionStateChangedListener.DETECTED && !SoundPlayer.shared.isSpeaking()) {
            val fragment = supportFragmentManager.findFragmentById(R.id.fragment_usher_view)

            if (fragment is UsherMainFragment && !fragment.isAnimationShowing) {
                if (welcomeTexts.size > 0) {
                    val result = welcomeTexts.random()
                    val title = result.title
                    val subTitle = result.subTitle
                    fragment.title = title
                    fragment.subTitle = subTitle
                    // The title flushes the speech queue and the subtitle is queued after it, so
                    // they are spoken in that order.
                    SoundPlayer.shared.speak(title, TextToSpeech.QUEUE_FLUSH, null)
                    SoundPlayer.shared.speak(subTitle, TextToSpeech.QUEUE_ADD, null)
                }
            }
        }
    }

    override fun onBatteryStatusChanged(batteryData: BatteryData?) {
        Logger.i("onBatteryStatusChanged $batteryData")
        setBatteryStatus(batteryData, true)
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onConnectionStatusEvent(event: MQTTManager.Event.ConnectionStatus) {
        // Subscribers are called on a background thread, so view access is posted to the UI
        // thread.
        runOnUiThread {
            val serverConnectionIconView = findViewById<ServerConnectionIcon>(R.id.view_server_connection_icon)
            serverConnectionIconView.connection(event.isConnected)
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onMessageEvent(event: MQTTManager.Event.UsherHaveBeenUpdated) {
        if (!isRobotReady) {
            return
        }

        runOnUiThread {
            // The response is stored globally before the null check, because runUsher reads it
            // from there.
            DataHelper.usherLocationResponse = event.usherLocationResponse

            if(DataHelper.usherLocationResponse != null) {
                runUsher()
            } else {
                Logger.e("Event Response: ${event.usherLocationResponse}")
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onMessageEvent(event: MQTTManager.Event.SwitchModeTask) {
        if (!isRobotReady) {
            return
        }

        runOnUiThread {
            val activity = WeakReference(this).get() ?: return@runOnUiThread

            var intent: Intent? = null

            // Promoter is chosen only when a playlist exists and is not empty, and Patroller
            // starts with an empty route list; for any other mode the intent stays null and the
            // screen stays.
            when(event.switchModeResponse.mode) {
                WorkingMode.PROMOTER.value -> {
                    val playlist = DataHelper.playlist

                    if(playlist != null && playlist.isNotEmpty()) {
                        DataHelper.changePromoterInit = event.switchModeResponse.onChangeInit
                        intent = Intent(activity, PromotionActivity::class.java)
                    }
                }

                WorkingMode.PATROLLER.value -> {
                    DataHelper.patrolRoutes = ArrayList()
                    intent = Intent(activity, PatrollerActivity::class.java)
                }
            }

            if(intent != null) {
                // Cleared so that the finish below does not restart the app from onStop.
                activity.restart = false
                activity.startActivity(intent)
                activity.finish()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onMessageEvent(event: MQTTManager.Event.ChargeTask) {
        if (!isRobotReady) {
            return
        }

        runOnUiThread {
            // A charge task sends the robot back to the base location in the homing state.
            navigateToFragment(FragmentId.USHER_FRAGMENT.id,
                Step.RETURN.value,
                Device.baseLocation,
                MQTTManager.RobotState.HOMING
            )
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onMessageEvent(event: MQTTManager.Event.WakeUpTask) {
        if (!isRobotReady) {
            return
        }

        runOnUiThread {
            // Only the first action marked READY is used; its location is lowercased and must
            // match a saved location exactly.
            val actionList = event.actionResponse.actions.find { it.action == RobotAction.READY.value }

            if(actionList != null) {
                val location = getSavedLocations().find { it == actionList.location.toLowerCase() }

                if(location == null) {
                    Logger.i("No ${actionList.location} Location")
                    return@runOnUiThread
                }

                // Stops any speech in progress before the robot starts moving.
                SoundPlayer.shared.stop()
                navigateToFragment(FragmentId.USHER_FRAGMENT.id,
                    Step.RETURN.value,
                    actionList.location,
                    MQTTManager.RobotState.INITIALING
                )
            } else {
                Logger.i("No Ready Location")
            }
        }
    }

    // Private
    private fun runUsher() {
        // Checks every action's location against the saved ones and opens the guiding fragment
        // with START only after reaching the last index. For example, with actions a, b and c
        // where b is unknown, it returns at index 1 without navigating; an empty action list never
        // navigates.
        for ((index, action) in DataHelper.usherLocationResponse!!.actions.withIndex()) {
            val location = getSavedLocations().find { it == action.location.toLowerCase() }

            if(location == null) {
                Logger.i("No ${action.location} Location")
                return
            }

            if((index == DataHelper.usherLocationResponse!!.actions.lastIndex)) {
                navigateToFragment(FragmentId.USHER_FRAGMENT.id,
                    Step.START.value,
                    null,
                    null
                )
            }
        }
    }

    private fun returnToLocation() {
        // Requires a pending change-init request whose return location is set; onRobotReady checks
        // the first of these.
        val changeUsherInit = DataHelper.changeUsherInit!!
        val location = getSavedLocations().find { it == changeUsherInit.returnToLocation!!.toLowerCase() }

        if(location == null) {
            Logger.i("No ${changeUsherInit.returnToLocation} Location")
            // An unknown location drops the request, so it is not retried on the next robot-ready
            // callback.
            DataHelper.changeUsherInit = null
            return
        }

        navigateToFragment(FragmentId.USHER_FRAGMENT.id,
            Step.RETURN.value,
            changeUsherInit.returnToLocation,
            MQTTManager.RobotState.INITIALING
        )
    }

    // Navigation
    fun navigateToFragment(id: Int, step: Int? = null, location: String? = null, robotState: MQTTManager.RobotState? = null) {
        // Id 0 yields a new main fragment and id 1 a guiding fragment; any other id leaves
        // fragment null and nothing changes.
        var fragment: Fragment? = null

        if(id == FragmentId.USHER_MAIN_FRAGMENT.id) {
            fragment = UsherMainFragment()
        } else if(id == FragmentId.USHER_FRAGMENT.id) {
            var usherFragment: UsherFragment? = null

            // Picks the most specific factory the arguments allow. For example, step RETURN, a
            // location and HOMING give the three-argument form; a step alone gives the
            // one-argument form; with no step the plain constructor is used.
            step?.let { stepValue ->
                location?.let { locationValue ->
                    usherFragment = robotState?.let { UsherFragment.newInstance(stepValue, locationValue, it) }

                    if(usherFragment == null) {
                        usherFragment = UsherFragment.newInstance(stepValue, locationValue)
                    }

                    if(usherFragment == null) {
                        usherFragment = UsherFragment.newInstance(stepValue)
                    }
                } ?: run {
                    usherFragment = UsherFragment.newInstance(stepValue)
                }
            }

            fragment = usherFragment ?: UsherFragment()
        }

        fragment?.let { fragment ->
            val transaction = supportFragmentManager.beginTransaction()

            // Replacing the container fragment discards whatever screen was shown before.
            transaction.replace(R.id.fragment_usher_view, fragment)
            // A late caller (the start sound ending after the screen was left) finds the state
            // saved; its change is dropped instead of throwing.
            transaction.commitAllowingStateLoss()
        }
    }

    // Settings
    override fun onClickSetting() {
        // The dialog callback reaches the activity through a weak reference, so a callback
        // arriving after destruction does nothing.
        val activity = WeakReference(this)

        val dialog = PasswordDialogFragment.newInstance(null) {
            val activity = activity.get() ?: return@newInstance
            // Cleared so that finishing for settings does not restart the app from onStop.
            activity.restart = false

            val intent = Intent(activity, SettingsActivity::class.java)
            activity.startActivity(intent)
            activity.finish()
        }
        dialog.show(supportFragmentManager.beginTransaction(), "PasswordDialog")
    }

    internal fun onProductIconLongPress(){
        // The posted long-press runnable can arrive after destruction, when views must not be
        // touched.
        if (isDestroyed) {
            Logger.d("isDestroyed")
            return
        }

        val toolbar = findViewById<CustomToolbar>(R.id.viewGroup_usher_toolbar)

        // Acts only while the toolbar is hidden, so repeated presses during the 15-second display
        // neither restart the fade nor post another hide.
        if(toolbar != null && toolbar.visibility == View.INVISIBLE) {
            toolbar.setOnClickListener(this)
            // Refreshes the battery display without publishing it again.
            setBatteryStatus(robot.batteryData, false)
            toolbar.visibility = View.VISIBLE
            val animator = toolbar.animate()

            animator?.let {
                it.alpha(1f)
                it.duration = fadeDuration
                it.start()
                it.setListener(null)
            }

            // The hide also resets alpha to 0, so the next reveal fades in from transparent.
            toolbarHandler.postDelayed({
                toolbar.visibility = View.INVISIBLE
                toolbar.alpha = 0f
            }, displayDuration)
        }
    }

    private fun setBatteryStatus(batteryData: BatteryData?, publish: Boolean) {
        // A null reading hides the battery indicator and skips both publishing and the low-energy
        // check.
        if (batteryData == null) {
            val batteryView = findViewById<CustomToolbar>(R.id.viewGroup_usher_toolbar)
            batteryView.hiddenBattery()
        } else {
            val batteryView = findViewById<CustomToolbar>(R.id.viewGroup_usher_toolbar)
            batteryView.setBatteryInfo(batteryData.batteryPercentage, batteryData.isCharging)

            Device.currentBattery = batteryData.batteryPercentage

            if (publish) {
                // Only charging is published as a robot state; not charging just clears the flag.
                if (batteryData.isCharging) {
                    Device.isCharging = true
                    MQTTManager.shared.publishCurrentState(MQTTManager.RobotState.CHARGING)
                } else {
                    Device.isCharging = false
                }

                MQTTManager.shared.publishMessageToBroker(MQTTManager.batteryTopic, batteryData.batteryPercentage.toString())
            }

            // Checked whether or not publishing is on. For example, with a threshold of 20 and a
            // reading of 15, the robot is flagged as low and goToCharge decides whether to return.
            if (batteryData.batteryPercentage < Device.lowEnergy) {
                Device.isLowEnergy = true
                goToCharge(batteryData.isCharging)
            } else {
                Device.isLowEnergy = false
            }
        }
    }

    fun goToCharge(isCharging: Boolean) {
        val fragment = supportFragmentManager.findFragmentById(R.id.fragment_usher_view)
        // Returns to base only from the main fragment, when not already charging and not on a
        // trip, so an active guiding run is not interrupted.
        if (fragment is UsherMainFragment && !isCharging && !Device.isTrip) {
            navigateToFragment(FragmentId.USHER_FRAGMENT.id, Step.RETURN.value, Device.baseLocation, MQTTManager.RobotState.HOMING)
        }
    }

    /**
     * The ids are compared by navigateToFragment; 0 means the main fragment and 1 the guiding
     * fragment.
     */
    enum class FragmentId(val id: Int) {
        USHER_MAIN_FRAGMENT(0),
        USHER_FRAGMENT(1)
    }
}
