/*
 * Runs the startup sequence behind a splash screen and then opens the activity for the chosen
 * working mode. onCreate wires the retry button and a long-press on the product icon, stops sound,
 * the Bluetooth service and robot movement, decides whether to run offline, and calls initialize.
 * initialize launches one coroutine that runs the checks in a fixed order, posts a status string
 * for each through a channel, and stops at the first Error. The fetched device data is stored in
 * DataHelper fields that later steps and the next activities read. On failure the retry elements
 * are shown; on success the screen stays at least minimumStayMilliseconds before moving on.
 */
package com.fenletor.gobot_temi.scene.splash

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.nostra13.universalimageloader.core.ImageLoader
import com.orhanobut.logger.Logger
import com.robotemi.sdk.Robot
import com.fenletor.gobot_temi.GoBotTemi.Companion.APKS_DIRECTORY
import com.fenletor.gobot_temi.GoBotTemi.Companion.appContext
import com.fenletor.gobot_temi.GoBotTemi.Companion.getPreferenceAsBoolean
import com.fenletor.gobot_temi.GoBotTemi.Companion.getPreferenceAsString
import com.fenletor.gobot_temi.GoBotTemi.Companion.installUpdate
import com.fenletor.gobot_temi.GoBotTemi.Error
import com.fenletor.gobot_temi.R
import com.fenletor.gobot_temi.model.DeviceInfo
import com.fenletor.gobot_temi.model.DeviceInformation
import com.fenletor.gobot_temi.mqtt.MQTTManager
import com.fenletor.gobot_temi.other.DataHelper
import com.fenletor.gobot_temi.other.Device
import com.fenletor.gobot_temi.other.ProductIconLongPressListener
import com.fenletor.gobot_temi.other.WorkingMode
import com.fenletor.gobot_temi.other.writeToDisk
import com.fenletor.gobot_temi.scene.patroller.PatrollerActivity
import com.fenletor.gobot_temi.scene.promotion.PromotionActivity
import com.fenletor.gobot_temi.scene.settings.PasswordDialogFragment
import com.fenletor.gobot_temi.scene.settings.SettingsActivity
import com.fenletor.gobot_temi.scene.usher.UsherActivity
import com.fenletor.gobot_temi.scene.walker.WalkerActivity
import com.fenletor.gobot_temi.service.BluetoothService
import com.fenletor.gobot_temi.sound.SoundPlayer
import com.fenletor.gobot_temi.webservice.WebService

import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel

/**
 * The scope is delegated to MainScope, so every launch here runs on the main thread, and onDestroy
 * cancels the whole scope at once.
 */
class SplashActivity : AppCompatActivity(), CoroutineScope by MainScope() {

    /**
     * Lower bound on splash time; initializationSucceeded waits for whatever part of these 3000 ms
     * the checks did not use.
     */
    private val minimumStayMilliseconds = 3000L

    /**
     * Set only in onCreate; when true, initialize skips every network-dependent step and
     * initializeComponents does not start MQTT.
     */
    private var isOffline = false

    /**
     * ProductIconLongPressListener posts longPressRunnable to this handler; onPause removes the
     * pending runnable so a press cannot open the dialog after the screen is left.
     */
    private val longPressHandler = Handler()
    private lateinit var longPressRunnable: Runnable

    private val robot = Robot.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        val versionNameTextView = findViewById<TextView>(R.id.textView_version_name)
        versionNameTextView.text = getString(R.string.versionNameFormat, "1.1.0-beta1")

        // The listeners hold only a weak reference, so the button and the handler's pending
        // runnable do not keep a finished activity alive.
        val wrActivity = WeakReference(this@SplashActivity)
        findViewById<Button>(R.id.button_retry_splash).setOnClickListener {
            wrActivity.get()?.initialize()
        }

        longPressRunnable = Runnable {
            wrActivity.get()?.onProductIconLongPress()
        }
        val productIconImageView = findViewById<ImageView>(R.id.imageView_logo_splash)
        productIconImageView.setOnTouchListener(ProductIconLongPressListener(longPressHandler, longPressRunnable))

        // Whatever the previous mode left running (player, Bluetooth service, robot motion) is
        // stopped before initialization starts services again.
        SoundPlayer.shared.destroy()

        stopService(Intent(this, BluetoothService::class.java))

        robot.stopMovement()

        // Offline applies only when the offline preference is on and the saved working mode is
        // walker; any other or empty mode keeps the online path, which rebuilds the web service
        // client first.
        val isOfflineModeOn = getPreferenceAsBoolean(R.string.pref_offline_mode_key, R.bool.pref_offline_mode_def)
        if (isOfflineModeOn) {
            val workingMode = getPreferenceAsString(R.string.pref_working_mode_key, "")
            if (workingMode == WorkingMode.WALKER.value) {
                isOffline = true
            }
        }
        if (!isOffline) {
            WebService.get().rebuild()
        }

        initialize()
    }

    override fun onPause() {
        super.onPause()
        longPressHandler.removeCallbacks(longPressRunnable)
    }

    override fun onDestroy() {
        super.onDestroy()
        cancel()
    }

    /**
     * Handles the request made in checkingRequiredPermissions; the request code is not checked.
     * All granted restarts the sequence, otherwise the app details settings screen opens so
     * permissions can be granted by hand. An empty grantResults array counts as granted, because
     * all() is true on empty.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        val granted = grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        when {
            granted -> {
                initialize()
            }
            granted.not() -> {
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            }
        }
    }

    /**
     * initialize cancels the previous job first, so a retry or a permission result never runs two
     * sequences at once.
     */
    private var initializeJob: Job? = null

    private fun initialize() {
        initializeJob?.cancel()

        initializeJob = launch {
            // elapsedRealtime is monotonic, so the minimum stay is not affected by wall-clock
            // changes.
            val startTime = SystemClock.elapsedRealtime()

            // Rendezvous channel with no buffer: each send suspends until the consumer below takes
            // the string, so status texts appear in step order.
            val updateProgress = Channel<String>()
            setRetryElementsVisible(false)
            // The consumer loop ends only when the channel is closed; without the close after the
            // result, this child would keep the outer launch from completing.
            launch {
                for (progress in updateProgress) {
                    findViewById<TextView>(R.id.textView_loading_status).text = progress
                }
            }

            // run initialize process
            val deferredError = async {
                // The block returns the first Error met, or null when every step passes; each
                // return@async skips all remaining steps.
                var error: Error? = null

                // checking required permissions
                updateProgress.send(getString(R.string.initialization_progress_checkingPermissions))
                error = checkingRequiredPermissions()
                if (error != null) {
                    return@async error
                }

                // check isOffline
                if (!isOffline) {
                    // checking network connectivity
                    updateProgress.send(getString(R.string.initialization_progress_checkingNetworkConnectivity))
                    val networkReachable = checkingNetworkConnectivity()
                    if (!networkReachable) {
                        return@async Error.NoActiveNetwork
                    }

                    // fetching device information
                    updateProgress.send(getString(R.string.initialization_progress_checkingDeviceRegistration))
                    // A null body and any failed request both become UnregisteredDevice.
                    val deviceInformation = fetchDeviceInformation() ?: return@async Error.UnregisteredDevice

                    // checking product type
                    if (getString(R.string.app_name) != deviceInformation.device.product) {
                        // The server's product name must equal this app's app_name string.
                        return@async Error.ProductMismatch
                    }

                    // checking app versioning
                    updateProgress.send(getString(R.string.initialization_progress_checkingForUpdates))
                    // Returns null when no update is needed; after a successful download and
                    // install it still returns VersionOutOfDate, so the sequence stops here.
                    error = checkingForUpdates(deviceInformation, updateProgress)
                    if (error != null) {
                        return@async error
                    }

                    // checking mode task
                    updateProgress.send(getString(R.string.initialization_progress_checkingModeTask))
                    val hasSetupWorkingMode = checkingModeTask(deviceInformation.device)
                    if (!hasSetupWorkingMode) {
                        return@async Error.NoModeList
                    }

                    // checking promotion task
                    updateProgress.send(getString(R.string.initialization_progress_checkingPromotionTask))
                    val hasObtainedPromotionContent = checkingPromotionTask(deviceInformation.device)
                    if (!hasObtainedPromotionContent) {
                        return@async Error.NoPlayList
                    }
                }

                updateProgress.send(getString(R.string.initialization_progress_initialize))
                // Reached on both paths; offline, this is the only step after the permission
                // check.
                initializeComponents()

                return@async null
            }

            // wait for result
            val errorResult = deferredError.await()

            // Closing ends the progress consumer loop above.
            updateProgress.close()

            if (errorResult != null) {
                initializationFailed(errorResult)
                return@launch
            }

            // The remaining stay is awaited inside this job, so cancelling initializeJob in
            // onDestroy or on retry also drops the pending navigation.
            initializationSucceeded(startTime)
        }
    }

    /**
     * true shows the error logo, message and retry button and hides progress; false does the
     * opposite. Both texts are cleared either way, so a caller must set the error message after
     * this call.
     */
    private fun setRetryElementsVisible(visible: Boolean) {
        val loadingFlag = if (!visible) View.VISIBLE else View.GONE
        val errorFlag = if (visible) View.VISIBLE else View.GONE

        findViewById<ProgressBar>(R.id.progressBar_initialActivity_main).visibility = loadingFlag
        findViewById<TextView>(R.id.textView_loading_status).visibility = loadingFlag
        findViewById<ImageView>(R.id.imageView_error_logo_splash).visibility = errorFlag
        findViewById<TextView>(R.id.textView_errorMessage_splash).visibility = errorFlag
        findViewById<Button>(R.id.button_retry_splash).visibility = errorFlag

        findViewById<TextView>(R.id.textView_loading_status).text = ""
        findViewById<TextView>(R.id.textView_errorMessage_splash).text = ""
    }

    /**
     * Reads every permission the package declares via GET_PERMISSIONS and checks each at runtime;
     * below API 23 they count as granted. If any is missing, all are requested with code 1 and
     * PermissionsDenied stops the sequence until onRequestPermissionsResult restarts it.
     */
    private suspend fun checkingRequiredPermissions() : Error? {
        return withContext(Dispatchers.IO) {
            var error: Error? = null

            val granted =  when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> {
                    @Suppress("DEPRECATION")
                    val packageInfo = appContext.packageManager.getPackageInfo(appContext.packageName, PackageManager.GET_PERMISSIONS)
                    packageInfo.requestedPermissions.map {
                        ContextCompat.checkSelfPermission(appContext, it)
                    }.all { it == PackageManager.PERMISSION_GRANTED }
                }
                else -> true
            }

            if (granted.not()) {
                @Suppress("DEPRECATION")
                val packageInfo = appContext.packageManager.getPackageInfo(appContext.packageName, PackageManager.GET_PERMISSIONS)
                ActivityCompat.requestPermissions(this@SplashActivity, packageInfo.requestedPermissions, 1)

                error = Error.PermissionsDenied
            }

            return@withContext error
        }
    }

    /**
     * Only checks that an active network exists (activeNetwork on API 23+, activeNetworkInfo
     * before); it does not test that the server can be reached.
     */
    private suspend fun checkingNetworkConnectivity(): Boolean {
        return withContext(Dispatchers.IO) {
            val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            return@withContext when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> connectivityManager.activeNetwork != null
                else -> @Suppress ("DEPRECATION") (connectivityManager.activeNetworkInfo != null)
            }
        }
    }

    /**
     * Queries the API with the Android ID and, before returning the body, stores its Bluetooth
     * buttons, promotion download path and app labels in DataHelper. Cancellation is not logged;
     * any exception gives null.
     */
    private suspend fun fetchDeviceInformation(): DeviceInformation? {
        return withContext(Dispatchers.IO) {
            try {
                val deviceInformationResponse = WebService.API.fetchDeviceInformation(Device.androidId)
                fetchingDeviceInfo(deviceInformationResponse.body())
                fetchingAppLabel(deviceInformationResponse.body())
                return@withContext deviceInformationResponse.body()
            }
            catch (exception: Exception) {
                if (exception is CancellationException) { /* Coroutine is canceled. No need to handle exception */ }
                else Logger.e(exception, "Request Failed")
            }

            return@withContext null
        }
    }

    /**
     * For each Bluetooth button, the bluetoothDeviceCode token in the MQTT command and status
     * topic templates is replaced by the button's deviceCode before the button is stored. Example:
     * with deviceCode "A1", each occurrence of the token becomes "A1".
     */
    private fun fetchingDeviceInfo(deviceInfo: DeviceInformation?){
        if (deviceInfo == null) {
            return
        }
        val device= deviceInfo.device
        DataHelper.promotionVideoDownloadPath = device.usherPromotion?.downloadPath
        // A retry fetches the buttons again, so the ones an earlier attempt added go first.
        DataHelper.bluetoothDeviceButtons.clear()
        for (bt in device.bluetoothDeviceButtons){
            val cmdTopic = MQTTManager.bluetoothCommandTopic.replace(MQTTManager.bluetoothDeviceCode, bt.deviceCode)
            val statusTopic = MQTTManager.bluetoothStatusTopic.replace(MQTTManager.bluetoothDeviceCode, bt.deviceCode)
            bt.commandTopic = cmdTopic
            bt.statusTopic = statusTopic
            DataHelper.bluetoothDeviceButtons.add(bt)
        }
    }

    private fun fetchingAppLabel(deviceInfo: DeviceInformation?){
        if (deviceInfo == null) {
            return
        }
        val appLabel = deviceInfo.appLabel
        DataHelper.appLabels = appLabel
    }

    /**
     * No app version from the server gives null. A code at or below 1009901 deletes APKS_DIRECTORY
     * and gives null. Otherwise it downloads, checks the size, writes the file, checks the MIME
     * type and signature, then installs. Example: code 1009901 deletes the directory, 1009902
     * downloads.
     */
    private suspend fun checkingForUpdates(information: DeviceInformation, updateProgress: Channel<String>): Error? {
        return withContext(Dispatchers.IO) {
            val appVersion = information.appVersion
            if (appVersion == null) {
                return@withContext null
            }

            var error: Error? = null

            try {
                // remove previous download directory if the latest version is not newer than 1009901
                if (appVersion.code <= 1009901) {
                    APKS_DIRECTORY.deleteRecursively()
                    return@withContext error
                }

                // downloading updates
                updateProgress.send(getString(R.string.initialization_progress_downloadUpdates, appVersion.name))
                // Set before the download so that a normal finish after installUpdate still
                // reports VersionOutOfDate.
                error = Error.VersionOutOfDate

                val responseBody = WebService.API.downloadFile(appVersion.filePath)

                // checking if the downloaded file is valid
                if (responseBody.contentLength() != appVersion.file.size) {
                    // OkHttp's contentLength is -1 when the length is unknown, so a response
                    // without a length also fails here.
                    return@withContext Error.CorruptedFile
                }

                // writing update files
                updateProgress.send(getString(R.string.initialization_progress_writingUpdateFiles, appVersion.name))

                val inputStream = responseBody.byteStream()
                // Only the last path segment of the server's name is used, so "dir/app.apk" is
                // written as "app.apk" inside APKS_DIRECTORY.
                val file = inputStream.writeToDisk(APKS_DIRECTORY, File(appVersion.file.name).name)
                if (file == null) {
                    return@withContext Error.FileWriteFailed
                }

                // checking if the get mime type of the downloaded file is valid
                val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.absolutePath))
                // The MIME type comes from the written file's extension, not its content, and must
                // equal the server's mimetype string exactly.
                if (mimeType != appVersion.file.mimetype) {
                    return@withContext Error.CorruptedFile
                }

                // checking if the downloaded package is signed like the installed app
                if (!matchesInstalledPackage(file)) {
                    // The rejected file is removed so it is not left in the APK directory.
                    file.delete()
                    return@withContext Error.CorruptedFile
                }

                // install updates
                updateProgress.send(getString(R.string.initialization_progress_installUpdates, appVersion.name))
                installUpdate(file)
            }
            catch (exception: Exception) {
                // ignore cancellation exception
                if (exception is CancellationException) { /* Coroutine is canceled. No need to handle exception */ }
                else {
                    Logger.e(exception, "Request Failed")
                }

                // Any exception, cancellation included, gives DownloadUpdatesFailed; a file
                // already written stays on disk.
                error = Error.DownloadUpdatesFailed
            }

            return@withContext error
        }
    }

    /**
     * The APK is accepted only if it parses, names the installed package, and has a non-empty
     * signature set equal to the installed app's set. Both are compared as sets, so signature
     * order does not matter.
     */
    @Suppress("DEPRECATION")
    private fun matchesInstalledPackage(apk: File): Boolean {
        val packageManager = appContext.packageManager
        val archiveInfo = packageManager.getPackageArchiveInfo(apk.absolutePath, PackageManager.GET_SIGNATURES) ?: return false
        if (archiveInfo.packageName != appContext.packageName) {
            return false
        }
        val installedInfo = packageManager.getPackageInfo(appContext.packageName, PackageManager.GET_SIGNATURES)
        val archiveSignatures = archiveInfo.signatures ?: return false
        val installedSignatures = installedInfo.signatures ?: return false
        return archiveSignatures.isNotEmpty() && archiveSignatures.toSet() == installedSignatures.toSet()
    }

    /**
     * Copies the server's mode list into DataHelper and fails on an empty list;
     * initializationSucceeded later uses the first entry as the default working mode.
     */
    private suspend fun checkingModeTask(deviceInfo: DeviceInfo): Boolean {
        return withContext(Dispatchers.IO) {
            // get mode list always

            DataHelper.modes = deviceInfo.modes
            return@withContext DataHelper.modes.isNotEmpty()
        }
    }

    /**
     * When no mode has the promoter value it succeeds at once, so a missing playlist fails only
     * devices whose list includes promoter. Otherwise the playlist is stored and each "image" item
     * is handed to ImageLoader to preload; other content types are not preloaded.
     */
    private suspend fun checkingPromotionTask(deviceInfo: DeviceInfo): Boolean {
        return withContext(Dispatchers.IO) {
            val hasPromotionTask = DataHelper.modes.none { it.value == WorkingMode.PROMOTER.value }
            if (hasPromotionTask) {
                return@withContext true
            }

            val promotionTask = deviceInfo.promotionTask ?: return@withContext false
            val playlist = promotionTask.playlist ?: return@withContext false

            DataHelper.playlist = playlist
            for (content in playlist) {
                when (content.type) {
                    "image" -> {
                        val serviceUrl = getPreferenceAsString(R.string.pref_webServiceUrl_key, R.string.pref_webServiceUrl_def)
                        // The URL is plain string concatenation, so the service URL and
                        // downloadPath must supply exactly one separator between them.
                        ImageLoader.getInstance().loadImage(serviceUrl + content.downloadPath, null)
                    }
                }
            }
            return@withContext true
        }
    }

    /**
     * Starts MQTT only when online, then starts BluetoothService with the saved Bluetooth device
     * preference as an extra under BluetoothService.name. initialize ignores the returned
     * ComponentName.
     */
    private suspend fun initializeComponents(): ComponentName? {
        return withContext(Dispatchers.IO) {
            if (!isOffline) {
                // Start the Service
                MQTTManager.shared.startService()
            }

            Logger.i("BluetoothService startService ")

            val intent = Intent(this@SplashActivity, BluetoothService::class.java)
            intent.putExtra(BluetoothService.name, getPreferenceAsString(R.string.pref_bluetooth_device_key, R.string.pref_bluetooth_device_def))
            return@withContext startService(intent)
        }
    }

    private fun initializationFailed(error: Error) {
        setRetryElementsVisible(true)
        // The message shows the error's code, filled into the initialization_failed format string.
        findViewById<TextView>(R.id.textView_errorMessage_splash).text = getString(R.string.initialization_failed, error.code)
    }

    private suspend fun initializationSucceeded(startTime: Long) {
        val elapsedTime = SystemClock.elapsedRealtime() - startTime

        // Example: checks took 1200 ms, so it waits 1800 ms; if they took 3500 ms, it does not
        // wait.
        if (elapsedTime < minimumStayMilliseconds) {
            withContext(Dispatchers.Default) {
                delay(minimumStayMilliseconds - elapsedTime)
            }
        }

        // A null or empty saved mode falls back to the first server mode; any value other than
        // promoter, walker or patroller opens UsherActivity.
        val workingMode = getPreferenceAsString(R.string.pref_working_mode_key, "").takeUnless { it.isNullOrEmpty() } ?: DataHelper.modes[0].value
        val targetIntent = when (workingMode) {
            WorkingMode.PROMOTER.value -> Intent(this, PromotionActivity::class.java)
            WorkingMode.WALKER.value -> Intent(this, WalkerActivity::class.java)
            WorkingMode.PATROLLER.value -> Intent(this, PatrollerActivity::class.java)
            else -> Intent(this, UsherActivity::class.java)
        }

        startActivity(targetIntent)
        // finishAffinity also finishes the activities below this one in the task, so Back cannot
        // return to the splash screen.
        finishAffinity()
    }

    /**
     * Runs from the long-press runnable and does nothing once the activity is destroyed. It shows
     * the password dialog; the dialog's success callback opens SettingsActivity and finishes the
     * task's activities, again through a weak reference.
     */
    private fun onProductIconLongPress() {
        if (isDestroyed) {
            Logger.d("isDestroyed")
            return
        }
        val wrActivity = WeakReference(this@SplashActivity)
        val dialog = PasswordDialogFragment.newInstance(
            null
        ) {
            wrActivity.get()?.apply{
                startActivity(Intent(this, SettingsActivity::class.java))
                finishAffinity()
            }
        }
        dialog.show(supportFragmentManager.beginTransaction(), "PasswordDialog")
    }
}
