/*
 * Hosts PreferencesFragment in the activity_settings container and turns the back key into a
 * restart. The app locale is updated, finishAffinity closes this activity and those below it with
 * the same affinity, and SplashActivity is started again.
 */
package com.fenletor.gobot_temi.scene.settings

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import androidx.appcompat.app.AppCompatActivity
import com.fenletor.gobot_temi.GoBotTemi
import com.fenletor.gobot_temi.R
import com.fenletor.gobot_temi.scene.splash.SplashActivity
import java.lang.ref.WeakReference

class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.activity_settings, PreferencesFragment())
            .commit()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when(keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                // updateLocale runs before the new activities are started.
                GoBotTemi.updateLocale()
                WeakReference(this).get()?.let {
                    it.finishAffinity()
                    it.startActivity(Intent(it, SplashActivity::class.java))
                }
            }
        }
        // The super call still runs for the back key, after the restart has been requested.
        return super.onKeyDown(keyCode, event)
    }
}
