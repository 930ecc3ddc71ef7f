// Host part of the start (see README): under Robolectric it plays the Android system for the app.
// It launches the launcher activity, grants the permissions the app asks for, starts each activity
// and service the app starts, tears down each activity that finishes, completes the text-to-speech
// engine's start, ends each promotion video and runs the main looper in real time. With an output
// stream it prints screens, texts, spoken lines, robot moves and the app's log as they happen.
package com.fenletor.gobot_temi.host

import android.app.Activity
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.os.Looper
import android.preference.PreferenceManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.VideoView
import androidx.fragment.app.FragmentActivity
import com.fenletor.gobot_temi.GoBotTemi
import com.fenletor.gobot_temi.R
import com.fenletor.gobot_temi.other.DataHelper
import com.fenletor.gobot_temi.other.Device
import com.fenletor.gobot_temi.sound.SoundPlayer
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.kevincheng.papercupphone.PaperCupPhoneAdapter
import com.nostra13.universalimageloader.core.ImageLoader
import com.orhanobut.logger.Logger
import com.robotemi.sdk.BatteryData
import com.robotemi.sdk.Robot
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowVideoView
import java.io.File
import java.io.PrintStream
import java.time.Duration

class AndroidHost(private val out: PrintStream? = null) {
    companion object {
        /** The Android id registered in stubs/webservice */
        const val ANDROID_ID = "a1b2c3d4e5f60718"
        const val BOARD_ADDRESS = "00:11:22:33:44:55"
        const val VIDEO_MILLIS = 2000L
        val baseDir = File(System.getProperty("gobot.basedir") ?: ".")
    }

    val app: GoBotTemi get() = RuntimeEnvironment.getApplication() as GoBotTemi
    val robot: Robot = Robot.getInstance()
    val activities = mutableListOf<ActivityController<out Activity>>()
    val services = mutableMapOf<Class<*>, ServiceController<out Service>>()
    /** What the app asked of the system itself (the installer, the app's settings page) */
    val systemIntents = mutableListOf<Intent>()
    private val handledPermissionRequests = mutableSetOf<ShadowActivity.PermissionsRequest>()
    private val videoDeadlines = mutableMapOf<VideoView, Long>()
    private var spokenCount = 0
    private var spokenBy: Any? = null
    private var logIndex = 0
    private var logFileOffset = 0L
    private var lastScreen = ""
    private var lastTexts = ""
    private var clock = 0L

    /** How the user answers the app's permission prompt: Allow, or Deny */
    var userAllows = true

    /** The device before the app starts: its Android id, the robot's saved state, the paired board */
    fun prepare(): AndroidHost {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, ANDROID_ID)
        resetSingletons()
        val state = Gson().fromJson(File(baseDir, "stubs/robot.json").readText(), JsonObject::class.java)
        robot.locations = state.getAsJsonArray("locations").map { it.asString }
        robot.batteryData = BatteryData(state["batteryPercentage"].asInt, state["isCharging"].asBoolean)
        robot.travelMillis = state["travelMillis"].asLong
        val board = ShadowBluetoothDevice.newInstance(BOARD_ADDRESS)
        shadowOf(board).setName(app.getString(R.string.pref_bluetooth_device_def))
        shadowOf(board).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(board))
        ShadowLog.clear()
        return this
    }

    /** What an earlier app in this JVM left in the process-wide objects */
    private fun resetSingletons() {
        // The app's process-wide preferences, image loader and logger are pointed at this app
        val preferences = PreferenceManager.getDefaultSharedPreferences(app)
        val lazyPreferences = GoBotTemi::class.java.getDeclaredField("sharedPreferences\$delegate").apply { isAccessible = true }.get(null)
        lazyPreferences.javaClass.getDeclaredField("_value").apply { isAccessible = true }.set(lazyPreferences, preferences)
        preferences.edit().clear().commit()
        ImageLoader.getInstance().destroy()
        Logger.clearLogAdapters()
        for (name in listOf("configLogger", "configImageLoader")) {
            GoBotTemi::class.java.getDeclaredMethod(name).apply { isAccessible = true }.invoke(app)
        }
        SoundPlayer.shared.destroy()
        DataHelper.modes = arrayListOf(); DataHelper.appLabels = arrayListOf(); DataHelper.bluetoothDeviceButtons = arrayListOf()
        DataHelper.playlist = null; DataHelper.promotionVideoDownloadPath = null; DataHelper.patrolRoutes = null
        DataHelper.changePromoterInit = null; DataHelper.changeUsherInit = null; DataHelper.locationList = arrayOf()
        DataHelper.usherLocationResponse = null; DataHelper.deliverFoodResponse = null
        Device.isOverHeat = false; Device.isTrip = false; Device.isCharging = false; Device.isLowEnergy = false
        Device.isBluetoothConnected = false; Device.ON_5v = false; Device.ON_12v = false
    }

    fun grantAllPermissions() = shadowOf(app).grantPermissions(*GoBotTemi.requiredPermissions)

    /** The system's part in a launch: the launcher activity of the manifest */
    fun launch(): Activity = startActivity(GoBotTemi.launcherIntent!!)

    fun <T : Activity> startActivity(intent: Intent): T {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<T>
        val controller = Robolectric.buildActivity(type, intent).setup()
        activities.add(controller)
        return controller.get()
    }

    val current: Activity? get() = activities.lastOrNull()?.get()

    /** One turn of the system: hand on what the app asked for, then run the main looper for millis */
    fun step(millis: Long = 20) {
        clock += millis
        for (controller in activities.toList()) {
            val activity = controller.get()
            val request = shadowOf(activity).lastRequestedPermission
            if (request != null && handledPermissionRequests.add(request)) {
                // Unlike Android, where the user answers the permission dialog and each permission
                // can get its own answer, every permission in a request here gets the same answer
                // from userAllows. handledPermissionRequests ensures each request is answered only
                // once.
                if (userAllows) shadowOf(app).grantPermissions(*request.requestedPermissions)
                print("permissions ${if (userAllows) "granted" else "denied"}: ${request.requestedPermissions.joinToString { it.substringAfterLast('.') }}")
                val answer = if (userAllows) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    IntArray(request.requestedPermissions.size) { answer })
            }
        }
        for (controller in activities.filter { it.get().isFinishing }) {
            activities.remove(controller)
            controller.pause().stop().destroy()
        }
        val shadowApp = shadowOf(app)
        generateSequence { shadowApp.nextStoppedService }.forEach { services.remove(Class.forName(it.component!!.className))?.destroy() }
        generateSequence { shadowApp.nextStartedActivity }.forEach { intent ->
            when {
                intent.action == "android.content.pm.action.REQUEST_PERMISSIONS" -> Unit
                intent.component == null -> {
                    systemIntents.add(intent)
                    print("system: ${intent.action} ${intent.data ?: ""}")
                }
                else -> startActivity<Activity>(intent)
            }
        }
        generateSequence { shadowApp.nextStartedService }.forEach { intent ->
            val type = Class.forName(intent.component!!.className)
            @Suppress("UNCHECKED_CAST")
            val controller = services.getOrPut(type) { Robolectric.buildService(type as Class<Service>, intent).create() }
            print("service started: ${type.simpleName}")
            controller.withIntent(intent).startCommand(0, 1)
        }
        SoundPlayer.shared.textToSpeech?.let { tts ->
            val shadow = shadowOf(tts)
            if (spokenBy !== tts) {
                spokenBy = tts; spokenCount = 0
                shadow.onInitListener.onInit(android.speech.tts.TextToSpeech.SUCCESS)
            }
            shadow.spokenTextList.drop(spokenCount).forEach { print("says: $it") }
            spokenCount = shadow.spokenTextList.size
        }
        current?.window?.decorView?.let { endVideos(it) }
        // Unlike Android, where the main looper runs on wall time, the app's clock only moves by
        // millis on each step. runUntil waits on wall time and also sleeps between steps, so the
        // app can see less time pass than its timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        if (out != null) report()
    }

    private fun endVideos(view: View) {
        if (view is VideoView) {
            val shadow = shadowOf(view)
            if (shadow.currentVideoState != ShadowVideoView.START) videoDeadlines.remove(view)
            else {
                // Unlike Android, where completion comes when playback reaches the end of the
                // media, a video here counts as ended VIDEO_MILLIS of host clock after it is first
                // seen playing, whatever its length. With the default 20 ms step, that is after
                // 100 steps. The deadline is then set to Long.MAX_VALUE, so completion fires once
                // while the video stays in START.
                val deadline = videoDeadlines.getOrPut(view) { clock + VIDEO_MILLIS }
                if (clock >= deadline) {
                    videoDeadlines[view] = Long.MAX_VALUE
                    print("video ended: ${shadow.videoURIString}")
                    shadow.onCompletionListener?.onCompletion(MediaPlayer())
                }
            }
        }
        if (view is ViewGroup) (0 until view.childCount).forEach { endVideos(view.getChildAt(it)) }
    }

    /** Runs the system in real time until condition holds or timeoutMillis pass; true when it held */
    fun runUntil(timeoutMillis: Long, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < end) {
            step()
            if (condition()) return true
            Thread.sleep(20)
        }
        return condition()
    }

    fun run(millis: Long) = runUntil(millis) { false }

    /** Ends the app's screens and services as the system would at the end of a run */
    fun close() {
        for (controller in activities.reversed()) {
            val activity = controller.get()
            activity.javaClass.declaredFields.firstOrNull { it.name == "restart" }?.let {
                it.isAccessible = true
                it.setBoolean(activity, false)
            }
            if (!activity.isDestroyed) controller.pause().stop().destroy()
        }
        activities.clear()
        services.values.forEach { it.destroy() }
        services.clear()
        PaperCupPhoneAdapter.disconnect(app)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun print(line: String) {
        out?.println("[host] $line")
    }

    private fun report() {
        val activity = current
        val screen = if (activity is FragmentActivity) {
            activity.javaClass.simpleName + activity.supportFragmentManager.fragments.joinToString("") { " > " + it.javaClass.simpleName }
        } else activity?.javaClass?.simpleName ?: ""
        if (screen != lastScreen) {
            lastScreen = screen
            print("screen: $screen")
        }
        val texts = mutableListOf<String>()
        activity?.window?.decorView?.let { collectTexts(it, texts) }
        val shown = texts.joinToString(" | ")
        if (shown != lastTexts && shown.isNotEmpty()) {
            lastTexts = shown
            print("shows: $shown")
        }
        val logs = ShadowLog.getLogs()
        logs.drop(logIndex).filter { it.tag == "Robot" || it.tag == "PaperCupPhone" }.forEach { print("${it.tag}: ${it.msg}") }
        logIndex = logs.size
        File(GoBotTemi.DOWNLOADS_DIRECTORY, "logs").listFiles()?.maxByOrNull { it.name }?.let { file ->
            if (file.length() > logFileOffset) {
                file.inputStream().use { input ->
                    input.skip(logFileOffset)
                    input.bufferedReader().readLines().forEach { out?.println("[log] $it") }
                }
                logFileOffset = file.length()
            }
        }
    }

    private fun collectTexts(view: View, texts: MutableList<String>) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) texts.add(view.text.toString())
        if (view is ViewGroup) (0 until view.childCount).forEach { collectTexts(view.getChildAt(it), texts) }
    }
}
