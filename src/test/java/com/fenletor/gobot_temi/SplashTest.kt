/*
 * Drives the splash start-up. Online, every check runs in order and the saved mode's screen opens
 * with modes, labels and playlist loaded. Offline mode skips the web service and MQTT. Each
 * failing check shows its error code with a retry button. The update path downloads, checks and
 * installs a newer package. launchUntilError waits for the formatted error, and expectError closes
 * the host after it so the next case launches again from the start.
 */
package com.fenletor.gobot_temi

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.net.ConnectivityManager
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.fenletor.gobot_temi.host.AndroidHost.Companion.ANDROID_ID
import com.fenletor.gobot_temi.other.DataHelper
import com.fenletor.gobot_temi.scene.splash.SplashActivity
import com.fenletor.gobot_temi.scene.usher.UsherActivity
import com.fenletor.gobot_temi.scene.walker.WalkerActivity
import com.fenletor.gobot_temi.service.BluetoothService
import com.google.gson.JsonArray
import com.jaredrummler.android.shell.Shell
import com.google.gson.JsonObject
import com.nostra13.universalimageloader.core.ImageLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

class SplashTest : AppTest() {
    private fun SplashActivity.error() = findViewById<TextView>(R.id.textView_errorMessage_splash).text.toString()

    private fun launchUntilError(code: String): SplashActivity {
        val splash = host.launch() as SplashActivity
        // The error text is the initialization_failed string with the code put in, so the match is
        // exact.
        val expected = app.getString(R.string.initialization_failed, code)
        await("$code shows") { splash.error() == expected }
        assertEquals(View.VISIBLE, splash.findViewById<Button>(R.id.button_retry_splash).visibility)
        return splash
    }

    private fun expectError(code: String) {
        launchUntilError(code)
        host.close()
    }

    @Test
    fun splashOnline() {
        listen()
        val splash = host.launch() as SplashActivity
        val progress = mutableListOf<String>()
        // Records each non-empty text of the loading status, in the order it was shown.
        splash.findViewById<TextView>(R.id.textView_loading_status).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) { if (s.isNotEmpty()) progress.add(s.toString()) }
        })
        awaitScreen<UsherActivity>()
        val steps = listOf(
            R.string.initialization_progress_checkingPermissions, R.string.initialization_progress_checkingNetworkConnectivity,
            R.string.initialization_progress_checkingDeviceRegistration, R.string.initialization_progress_checkingForUpdates,
            R.string.initialization_progress_checkingModeTask, R.string.initialization_progress_checkingPromotionTask,
            R.string.initialization_progress_initialize
        ).map { app.getString(it) }
        // Only the last seven texts are compared, so any text shown before the checks does not
        // matter.
        assertEquals(steps, progress.takeLast(steps.size))
        assertEquals(listOf("usher", "promoter", "patroller", "walker"), DataHelper.modes.map { it.value })
        assertEquals("Welcome", DataHelper.getLabel("apps.text.usher.welcome.titleA"))
        assertEquals(2, DataHelper.playlist!!.size)
        await("the playlist images are preloaded") {
            // The cache key is the stub web service's base URL followed by the item's
            // downloadPath; await polls until every file is on disk.
            DataHelper.playlist!!.all { ImageLoader.getInstance().diskCache.get("http://127.0.0.1:8080/" + it.downloadPath)?.exists() == true }
        }
        awaitHeard("connected", "2")
        // The running BluetoothService is taken from the host's service map, and its device info
        // must match the preference's default.
        val service = host.services[BluetoothService::class.java]!!.get() as BluetoothService
        assertEquals(app.getString(R.string.pref_bluetooth_device_def), service.bluetoothInfo)
        assertEquals("usher", GoBotTemi.getPreferenceAsString(R.string.pref_working_mode_key, ""))
    }

    @Test
    fun splashOffline() {
        GoBotTemi.setPreferenceAsBoolean(R.string.pref_offline_mode_key, true)
        GoBotTemi.setPreferenceAsString(R.string.pref_working_mode_key, "walker")
        // TestWebService points the web service preference at itself and counts requests. Offline,
        // the count stays 0 and no connected status is heard.
        TestWebService({}).use { server ->
            listen()
            host.launch()
            awaitScreen<WalkerActivity>()
            host.run(1000)
            assertEquals(0, server.requests.get())
            assertEquals(0, heard("connected", "2"))
        }
    }

    @Test
    fun splashShowsEachErrorWithRetry() {
        // Refused permissions give E1000; allowing is restored so later checks can pass this step.
        host.userAllows = false
        expectError("E1000")
        host.userAllows = true

        // With no active network the check gives E1001, and the network is turned back on
        // afterwards.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setDefaultNetworkActive(false)
        expectError("E1001")
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setDefaultNetworkActive(true)

        // Each changed device record fails one check: another product gives E1003, an empty mode
        // list E1008, and no promotion task E1009.
        TestWebService({ getAsJsonObject("device").addProperty("product", "OtherProduct") }).use { expectError("E1003") }
        TestWebService({ getAsJsonObject("device").add("modes", JsonArray()) }).use { expectError("E1008") }
        TestWebService({ getAsJsonObject("device").remove("promotionTask") }).use { expectError("E1009") }
        // Each TestWebService leaves its own URL saved after closing, so the default stub URL is
        // put back.
        GoBotTemi.setPreferenceAsString(R.string.pref_webServiceUrl_key, "http://127.0.0.1:8080/")

        // An unknown id gives E1002. Retry after restoring the id reaches the usher screen, so
        // retry runs the checks again.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "unregistered")
        val splash = launchUntilError("E1002")
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, ANDROID_ID)
        splash.findViewById<Button>(R.id.button_retry_splash).performClick()
        awaitScreen<UsherActivity>()
    }

    @Test
    fun appUpdate() {
        val apk = "not a package".toByteArray()
        // Builds a record change that raises appVersion's code to 1009902 and describes the file
        // by name, size and mimetype.
        fun newer(size: Int, mimetype: String = "application/vnd.android.package-archive"): JsonObject.() -> Unit = {
            getAsJsonObject("appVersion").apply {
                addProperty("code", 1009902)
                add("file", JsonObject().apply {
                    addProperty("filename", "GoBotTemi.apk"); addProperty("size", size); addProperty("mimetype", mimetype)
                })
            }
        }
        val files = mapOf("files/GoBotTemi.apk" to apk)
        val downloaded = File(GoBotTemi.APKS_DIRECTORY, "GoBotTemi.apk")

        // The archive matches in size and type but has no signing info, so it is refused with
        // E1007 and deleted. A size one byte off or a zip mimetype is refused with the same code,
        // and a missing file (404) gives E1005.
        TestWebService(newer(apk.size), files).use { expectError("E1007") }
        assertFalse("an unsigned package is not kept", downloaded.exists())
        TestWebService(newer(apk.size + 1), files).use { expectError("E1007") }
        TestWebService(newer(apk.size, "application/zip"), files).use { expectError("E1007") }
        TestWebService(newer(apk.size)).use { expectError("E1005") }

        // A plain file put where the APK folder should be makes storing the download fail with
        // E1006; it is deleted after.
        GoBotTemi.DOWNLOADS_DIRECTORY.mkdirs()
        GoBotTemi.APKS_DIRECTORY.deleteRecursively()
        assertTrue(GoBotTemi.APKS_DIRECTORY.createNewFile())
        TestWebService(newer(apk.size), files).use { expectError("E1006") }
        GoBotTemi.APKS_DIRECTORY.delete()

        // A package of this app, signed like the installed one, is installed
        val signed = arrayOf(Signature("0a0b0c"))
        // The installed package and the downloaded archive are given the same signature, so the
        // download is accepted. E1004 then shows with the file kept.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = signed
        shadowOf(app.packageManager).setPackageArchiveInfo(downloaded.absolutePath, PackageInfo().apply { packageName = app.packageName; signatures = signed })
        TestWebService(newer(apk.size), files).use { expectError("E1004") }
        assertTrue(downloaded.exists())
        // Without root the install goes through a single ACTION_VIEW intent with the package MIME
        // type and a content URI under apks.
        if (!Shell.SU.available()) {
            val install = host.systemIntents.single()
            assertEquals(Intent.ACTION_VIEW, install.action)
            assertEquals("application/vnd.android.package-archive", install.type)
            assertEquals("content://${app.packageName}/apks/GoBotTemi.apk", install.data.toString())
        }
    }
}
