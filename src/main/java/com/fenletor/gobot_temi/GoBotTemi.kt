package com.fenletor.gobot_temi

import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.HandlerThread
import android.os.Process
import android.os.SystemClock
import android.preference.PreferenceManager
import android.webkit.MimeTypeMap

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.jaredrummler.android.shell.Shell
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.nostra13.universalimageloader.core.assist.QueueProcessingType
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.DiskLogAdapter
import com.orhanobut.logger.Logger
import com.fenletor.gobot_temi.logger.CustomCsvFormatStrategy
import com.fenletor.gobot_temi.logger.CustomDiskLogStrategy
import com.fenletor.gobot_temi.other.Device
import com.fenletor.gobot_temi.other.RobotLocale
import com.fenletor.gobot_temi.other.setAlarm

import java.io.File
import kotlin.system.exitProcess

class GoBotTemi : Application(), Thread.UncaughtExceptionHandler {
    private val uncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()

    override fun onCreate() {
        super.onCreate()
        // Initialize this app's context
        appContext = applicationContext
        // Configure logger
        configLogger()
        // Configure universal image loader
        configImageLoader()
        // Critical error handler
        Thread.setDefaultUncaughtExceptionHandler(this)
        // Set the locale
        updateLocale()
        Logger.v("App has launched")
    }

    /**
     * Configure the [Logger] library
     *
     * With some customizations to the format and disk write strategy of [Logger]
     */
    private fun configLogger() {
        // Android Logcat
        Logger.addLogAdapter(AndroidLogAdapter())
        // Disk Log Write Handler
        val threadId = "$packageName.logger"
        // Disk writes run on this background-priority thread, off the main thread; it is never
        // quit and lives as long as the process.
        val writeLogHandlerThread = HandlerThread(threadId, Process.THREAD_PRIORITY_BACKGROUND)
        writeLogHandlerThread.start()
        val logThreadLooper = writeLogHandlerThread.looper
        val writeLogHandler = CustomDiskLogStrategy.WriteLogHandler(applicationContext, logThreadLooper)
        // Create The Disk Log Strategy With Handler
        val diskLogStrategy = CustomDiskLogStrategy(writeLogHandler)
        // Customize The Format Strategy
        val csvFormatStrategy = CustomCsvFormatStrategy(diskLogStrategy)
        // Log Disk Strategy
        Logger.addLogAdapter(DiskLogAdapter(csvFormatStrategy))
    }

    /**
     * Configure the [ImageLoader] library
     */
    private fun configImageLoader() {
        // RGB_565 uses 2 bytes per pixel instead of 4, with no alpha: a 1000x1000 image takes
        // about 2 MB rather than 4 MB.
        val options = DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(FadeInBitmapDisplayer(200))
                .bitmapConfig(Bitmap.Config.RGB_565)
        // Only one decoded size per image URI is kept in memory, and the most recently requested
        // images are loaded first.
        val config = ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(options.build())
                .threadPriority(Thread.MAX_PRIORITY)
                .denyCacheImageMultipleSizesInMemory()
                .threadPoolSize(5)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build()
        ImageLoader.getInstance().init(config)
    }

    /**
     * Logs the throwable under the crash tag, then hands it to the handler that was the default
     * before this app, which ends the process.
     */
    override fun uncaughtException(t: Thread?, e: Throwable?) {
        Logger.e(e, "CRASH LOG")
        uncaughtExceptionHandler?.uncaughtException(t, e)
    }

    sealed class Error(val code: String) {
        object PermissionsDenied : Error("E1000")
        object NoActiveNetwork : Error("E1001")
        object UnregisteredDevice : Error("E1002")
        object ProductMismatch : Error("E1003")
        object VersionOutOfDate : Error("E1004")
        object DownloadUpdatesFailed : Error("E1005")
        object FileWriteFailed : Error("E1006")
        object CorruptedFile : Error("E1007")
        object NoModeList : Error("E1008")
        object NoPlayList : Error("E1009")
    }

    companion object {
        @JvmStatic
        lateinit var appContext: Context

        /**
         * Created on first access, which must come after appContext is set.
         */
        private val sharedPreferences: SharedPreferences by lazy {
            PreferenceManager.getDefaultSharedPreferences(appContext)
        }

        /**
         * Returns the default launch [Intent] for the application
         */
        @JvmStatic
        val launcherIntent: Intent?
            get() = appContext.packageManager.getLaunchIntentForPackage(appContext.packageName)

        /**
         * Get the permissions requested in the manifest
         */
        @JvmStatic
        val requiredPermissions: Array<String>
            get() = appContext.packageManager
                    .getPackageInfo(appContext.packageName, PackageManager.GET_PERMISSIONS)
                    .requestedPermissions

        /**
         * Check the permissions, only required during runtime when current android version is [Build.VERSION_CODES.M] or above
         */
        @JvmStatic
        val areRequiredPermissionsHaveBeenGranted: Boolean
            get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requiredPermissions.map { ContextCompat.checkSelfPermission(appContext, it) }
                            .all { it == PackageManager.PERMISSION_GRANTED }
                } else {
                    true
                }

        /**
         * Retrieve a stored preference [String] data
         */
        @JvmStatic
        fun getPreferenceAsString(resourceId: Int, defaultResourceId: Int): String {
            // Falls back to the default string resource when nothing is stored under the key.
            return sharedPreferences.getString(appContext.getString(resourceId), null)
                    ?: appContext.getString(defaultResourceId)
        }

        /**
         * Retrieve a stored preference [String] data
         */
        @JvmStatic
        fun getPreferenceAsString(resourceId: Int, defaultResource: String): String {
            return sharedPreferences.getString(appContext.getString(resourceId), null) ?: defaultResource
        }

        /**
         * Retrieve a stored preference [Boolean] data
         */
        @JvmStatic
        fun getPreferenceAsBoolean(resourceId: Int, defaultResourceId: Int): Boolean {
            // The default comes from a boolean resource.
            return sharedPreferences.getBoolean(appContext.getString(resourceId), appContext.resources.getBoolean(defaultResourceId))
        }

        /**
         * Sets a [String] value in the preferences editor and writes it back with
         * [android.content.SharedPreferences.Editor.apply].
         */
        @JvmStatic
        fun setPreferenceAsString(resourceId: Int, value: String) {
            val editor = sharedPreferences.edit()
            editor.putString(appContext.getString(resourceId), value)
            editor.apply()
        }

        /**
         * Sets a [Boolean] value in the preferences editor and writes it back with
         * [android.content.SharedPreferences.Editor.apply].
         */
        @JvmStatic
        fun setPreferenceAsBoolean(resourceId: Int, value: Boolean) {
            val editor = sharedPreferences.edit()
            editor.putBoolean(appContext.getString(resourceId), value)
            editor.apply()
        }

        /**
         * Returns a **File** located at
         * Download > Your app name
         */
        @JvmStatic
        val DOWNLOADS_DIRECTORY: File
            get() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), appContext.getString(R.string.app_name))

        /**
         * Returns a **File** located at
         * Download > Your app name > apks directory
         */
        @JvmStatic
        val APKS_DIRECTORY: File
            get() = File(DOWNLOADS_DIRECTORY, appContext.getString(R.string.directory_apks))

        /**
         * If Root is accessible, the update is installed silently and the app is launched again.
         * If Root is not accessible, the upgrade process will happen but with a user confirmation message.
         */
        @JvmStatic
        fun installUpdate(apk: File) {
            if (Shell.SU.available()) {
                // The root path installs with no user prompt, so the archive's package name and
                // signatures are checked first; on a mismatch nothing is installed.
                if (!isSignedAsThisApp(apk)) {
                    Logger.e("Update package does not match this application: ${apk.absolutePath}")
                    return
                }
                val componentName = appContext.packageManager.getLaunchIntentForPackage(appContext.packageName)?.component?.flattenToString()
                // With no launcher component, monkey sends one event to the LAUNCHER category of
                // this package to start it.
                val applicationMain = if(componentName !== null) {
                    "am start -n $componentName"
                } else {
                    "monkey -p ${appContext.packageName} -c android.intent.category.LAUNCHER 1"
                }
                // The -r flag replaces the installed app, -d allows a lower version code and -g
                // grants all runtime permissions; the second command relaunches the app once the
                // install command returns.
                Shell.SU.run("pm install -rdg ${apk.absolutePath}", applicationMain)
            } else {
                val apkUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    FileProvider.getUriForFile(appContext, appContext.packageName, apk)
                } else {
                    Uri.fromFile(apk)
                }

                // Get mime type from file extension
                var mimeType: String? = null
                val extension = MimeTypeMap.getFileExtensionFromUrl(apk.absolutePath)
                if (extension!=null) {
                    mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
                }

                val promptInstall = Intent(Intent.ACTION_VIEW, apkUri)
                promptInstall.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
                // The URI is set together with the type because setting only the type clears the
                // data; the mime type stays null when the extension has no mapping.
                promptInstall.setDataAndType(apkUri, mimeType)
                // NEW_TASK is required when starting an activity from the application context.
                promptInstall.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                // Lets the installer read the FileProvider content URI.
                promptInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

                appContext.startActivity(promptInstall) // Install the update
            }
        }

        /**
         * Checks that the archive has this app's package name and the same signing certificates
         */
        @Suppress("DEPRECATION")
        private fun isSignedAsThisApp(apk: File): Boolean {
            val packageManager = appContext.packageManager
            // A null result means the archive could not be parsed, so it is rejected.
            val archive = packageManager.getPackageArchiveInfo(apk.absolutePath, PackageManager.GET_SIGNATURES)
                    ?: return false
            if (archive.packageName != appContext.packageName) return false
            val installed = packageManager.getPackageInfo(appContext.packageName, PackageManager.GET_SIGNATURES)
            val archiveSignatures = archive.signatures?.map { it.toCharsString() }?.toSet() ?: return false
            val installedSignatures = installed.signatures?.map { it.toCharsString() }?.toSet() ?: return false
            // Signatures are compared as sets, so order does not matter; an empty set never
            // matches.
            return archiveSignatures.isNotEmpty() && archiveSignatures == installedSignatures
        }

        /**
         * Update the locale
         */
        @JvmStatic
        fun updateLocale() {
            val savedLocale = getPreferenceAsString(R.string.pref_language_key, Device.defaultLocale.toString())
            // The stored or default string must equal a RobotLocale constant name, or valueOf
            // throws IllegalArgumentException.
            val currentLocale = RobotLocale.valueOf(savedLocale)
            // Skips reapplying the configuration when the locale is already current.
            if (Device.currentLocale !== currentLocale) {
                Device.currentLocale = currentLocale
                val resources = appContext.resources
                val configuration = resources.configuration
                configuration.locale = currentLocale.wordLocale
                appContext.resources.updateConfiguration(configuration, appContext.resources.displayMetrics)
            }
        }

        /**
         * Restart the application: schedule the launcher intent shortly and exit the process
         */
        @JvmStatic
        fun restart() {
            Logger.d("Restart Apps")
            // FLAG_ONE_SHOT makes this pending intent usable only once.
            val pendingIntent = PendingIntent.getActivity(appContext, 0,
                    appContext.packageManager.getLaunchIntentForPackage(appContext.packageName),
                    PendingIntent.FLAG_ONE_SHOT)
            val alarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Fires 300 ms after now on the elapsed-time clock, waking the device if needed; the
            // process exits right after, so the launch intent starts a fresh one.
            alarmManager.setAlarm(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 300, pendingIntent)
            exitProcess(0)
        }
    }
}
