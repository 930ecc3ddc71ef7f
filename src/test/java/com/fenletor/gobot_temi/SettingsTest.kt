/*
 * Opens settings the way a user does from the usher screen: long press on the toolbar button, then
 * the settings icon, then the password. It checks the mode and language lists, the device id
 * summary, and that the privacy and hard-button switches reach the robot. It checks every other
 * preference exists, and that Back returns through the splash with the chosen language applied.
 * The usher screen is destroyed once settings open.
 */
package com.fenletor.gobot_temi

import android.view.View
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.SwitchPreference
import com.fenletor.gobot_temi.host.AndroidHost.Companion.ANDROID_ID
import com.fenletor.gobot_temi.other.Device
import com.fenletor.gobot_temi.other.RobotLocale
import com.fenletor.gobot_temi.scene.settings.PreferencesFragment
import com.fenletor.gobot_temi.scene.settings.SettingsActivity
import com.fenletor.gobot_temi.scene.splash.SplashActivity
import com.fenletor.gobot_temi.scene.usher.UsherActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SettingsTest : AppTest() {
    @Test
    fun settings() {
        val usher = startIn<UsherActivity>("usher")
        longPress(usher.findViewById(R.id.view_usher_toolbar_button))
        usher.findViewById<View>(R.id.imageView_toolbar_setting).performClick()
        host.step()
        enterPassword(usher, "5889")
        val settings = awaitScreen<SettingsActivity>(5_000)
        assertTrue(usher.isDestroyed)
        val fragment = settings.supportFragmentManager.findFragmentById(R.id.activity_settings) as PreferencesFragment
        // The `!!` makes a missing key fail the test, so the loop below only needs to look each
        // key up.
        fun <T : Preference> pref(key: Int): T = fragment.findPreference(app.getString(key))!!

        val modes = pref<ListPreference>(R.string.pref_working_mode_key)
        // Both lists are compared in full, order and every entry included.
        assertEquals(listOf("walker", "usher", "promoter", "patroller", "walker"), modes.entryValues.map { it.toString() })
        assertEquals(listOf("Walker", "Usher", "Promoter", "Patroller", "Walker"), modes.entries.map { it.toString() })
        assertEquals("usher", modes.value)
        assertEquals(RobotLocale.values().map { it.toString() }, pref<ListPreference>(R.string.pref_language_key).entryValues.map { it.toString() })
        assertEquals(ANDROID_ID, pref<Preference>(R.string.pref_android_id_key).summary)

        pref<SwitchPreference>(R.string.pref_privacy_mode_key).performClick()
        pref<SwitchPreference>(R.string.pref_hard_buttons_key).performClick()
        // A click flips each switch, and the new value is applied to the robot right away.
        assertTrue(robot.privacyMode)
        assertTrue(robot.isHardButtonsDisabled)
        for (key in listOf(R.string.pref_mqttBrokerIP_key, R.string.pref_webServiceUrl_key, R.string.pref_bluetooth_device_key,
                R.string.pref_robot_pitch_key, R.string.pref_bluetooth_service_key, R.string.pref_bluetooth_debug_buttons_key,
                R.string.pref_offline_mode_key, R.string.pref_exit_key)) {
            pref<Preference>(key)
        }

        // The value is set directly, without the list dialog. The language is applied once Back
        // has gone through the splash.
        pref<ListPreference>(R.string.pref_language_key).value = RobotLocale.TCZH.toString()
        pref<Preference>(R.string.pref_back_key).performClick()
        awaitScreen<SplashActivity>(5_000)
        assertEquals(RobotLocale.TCZH, Device.currentLocale)
    }
}
