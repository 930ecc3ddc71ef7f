/*
 * Builds the settings screen from an XML preference resource, fills the working-mode and language
 * lists at creation, and mirrors two switches onto the temi robot. While resumed, the fragment
 * listens for shared-preference changes. A list change sets that list's summary to the chosen
 * entry. The privacy and hard-button switches are pushed to the Robot instance. On resume, values
 * are first pulled back from the robot and device, so the screen shows current state before
 * listening starts. The back item forwards a back key to the activity, and the exit item finishes
 * the activity and ends the process.
 */
package com.fenletor.gobot_temi.scene.settings

import android.content.SharedPreferences
import android.os.Bundle
import android.view.KeyEvent
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.SwitchPreference
import com.robotemi.sdk.Robot
import com.takisoft.preferencex.PreferenceFragmentCompat
import com.fenletor.gobot_temi.R
import com.fenletor.gobot_temi.model.Mode
import com.fenletor.gobot_temi.other.DataHelper
import com.fenletor.gobot_temi.other.Device
import com.fenletor.gobot_temi.other.RobotLocale
import com.fenletor.gobot_temi.other.WorkingMode
import kotlin.system.exitProcess

class PreferencesFragment: PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {
    private val robot = Robot.getInstance()
    override fun onCreatePreferencesFix(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preferences, rootKey)
        // The lists can only be filled after setPreferencesFromResource, because findPreference
        // finds nothing before the hierarchy is inflated.
        setListPreference(R.string.pref_working_mode_key)
        setListPreference(R.string.pref_language_key)
    }

    override fun onResume() {
        super.onResume()
        // Reloading happens before registering, so setting the switches from the robot's own state
        // does not loop back through the listener and write to the robot.
        reloadValues()
        preferenceScreen.sharedPreferences.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        super.onPause()
        preferenceScreen.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // A null key, or a key with no matching preference, falls through the when and has no
        // effect.
        val preference = key?.let { findPreference<Preference>(it)  }
        when (preference) {
            is ListPreference -> preference.summary = preference.entry
            is SwitchPreference -> when(key) {
                // Only these two keys reach the robot; any other switch is just stored.
                getString(R.string.pref_privacy_mode_key) -> robot.privacyMode = preference.isChecked
                getString(R.string.pref_hard_buttons_key) -> robot.isHardButtonsDisabled = preference.isChecked
            }
        }
    }
    override fun onPreferenceTreeClick(preference: Preference?): Boolean = when(preference?.key) {
        getString(R.string.pref_back_key) -> {
            // Only a key-down event is sent. SettingsActivity.onKeyDown handles KEYCODE_BACK by
            // updating the locale and restarting at the splash screen.
            activity?.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            super.onPreferenceTreeClick(preference)
        }
        getString(R.string.pref_exit_key) -> {
            activity?.finish()
            // exitProcess never returns, so this branch needs no Boolean result.
            exitProcess(0)
        }
        else -> super.onPreferenceTreeClick(preference)
        }

    /**
     * key is a string resource id, resolved with getString. Entries are the labels shown, and
     * values are what gets stored.
     */
    private fun setListPreference(key: Int) {
        val listPreference = findPreference<ListPreference>(getString(key))
        listPreference?.run {
            var entries = arrayOf<CharSequence>()
            var values = arrayOf<CharSequence>()
            var default  = ""
            when(this.key) {
                getString(R.string.pref_language_key) -> {
                    // Each RobotLocale gives its value as the label and its toString as the stored
                    // value. The default uses the device locale in the same toString form, so it
                    // can match a stored value.
                    entries = Array(RobotLocale.values().size) { "" }
                    values = Array(RobotLocale.values().size) { "" }
                    RobotLocale.values().forEachIndexed { index, robotLocale ->
                        entries[index] = robotLocale.value
                        values[index] = robotLocale.toString()
                    }
                    default = Device.defaultLocale.toString()
                }

                getString(R.string.pref_working_mode_key) -> {
                    val modes = arrayListOf<Mode>()
                    // Walker is always first, followed by DataHelper.modes. For example, with
                    // loaded modes A and B the list is Walker, A, B and the default is A; with
                    // none loaded, the list and the default are Walker.
                    modes.add(Mode(WorkingMode.WALKER.value, WorkingMode.WALKER.mode, true))
                    DataHelper.modes.forEach { mode -> modes.add(mode)  }
                    entries = Array(modes.size) { "" }
                    values = Array(modes.size) { "" }
                    modes.forEachIndexed { index, mode ->
                        entries[index] = mode.name
                        values[index] = mode.value
                    }
                    default = if (DataHelper.modes.size > 0) DataHelper.modes[0].value else modes[0].value
                }
            }
            setEntries(entries)
            setEntryValues(values)
            // An existing saved choice is kept, and the default only fills a value that was never
            // set.
            if (null == value) {
                value = default
            }
        }
    }

    /**
     * Sends the two list keys through onSharedPreferenceChanged to refresh their summaries,
     * passing null SharedPreferences because the handler does not read it.
     */
    private fun reloadValues() {
        findPreference<Preference>(getString(R.string.pref_android_id_key))?.run { summary = Device.androidId }
        onSharedPreferenceChanged(null, getString(R.string.pref_working_mode_key))
        onSharedPreferenceChanged(null,getString(R.string.pref_language_key))
        findPreference<SwitchPreference>(getString(R.string.pref_privacy_mode_key))?.run { isChecked = robot.privacyMode }
        findPreference<SwitchPreference>(getString(R.string.pref_hard_buttons_key))?.run { isChecked = robot.isHardButtonsDisabled }

    }
}
