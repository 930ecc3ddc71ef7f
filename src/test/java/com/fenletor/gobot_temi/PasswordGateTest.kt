/*
 * Tests the password gate behind a 3 s press. A press taken over by a parent opens nothing. Cancel
 * closes the prompt. A wrong password shows an alert and keeps the prompt open. The accepted
 * password opens SettingsActivity and finishes the screen it came from. The helpers are top-level
 * extensions so SettingsTest can reach the gate from the usher toolbar too.
 */
package com.fenletor.gobot_temi

import android.app.Activity
import android.content.DialogInterface
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.fenletor.gobot_temi.scene.settings.PasswordDialogFragment
import com.fenletor.gobot_temi.scene.settings.SettingsActivity
import com.fenletor.gobot_temi.scene.splash.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

/** The 3 s press that opens the password prompt, and the prompt itself */
fun AppTest.longPress(view: View) {
    // Only ACTION_DOWN is sent, with no ACTION_UP. The host is then stepped 3.1 s, just past the 3
    // s hold, so the long press fires.
    val now = SystemClock.uptimeMillis()
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
    host.step(3100)
}

/**
 * Finds the prompt by its "PasswordDialog" tag; the cast fails if no prompt is showing.
 */
fun FragmentActivity.passwordDialog(): AlertDialog =
    (supportFragmentManager.findFragmentByTag("PasswordDialog") as PasswordDialogFragment).dialog as AlertDialog

fun AppTest.enterPassword(activity: FragmentActivity, password: String) {
    val dialog = activity.passwordDialog()
    dialog.findViewById<EditText>(R.id.editText_passwordDialogFragment_password)!!.setText(password)
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    // One step lets the click's result, a new alert or a new screen, be handled before the caller
    // checks it.
    host.step()
}

class PasswordGateTest : AppTest() {
    @Test
    fun passwordGate() {
        // An id the web service does not know stops the splash on its error screen, which leaves
        // the logo on screen to press.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "unregistered")
        val splash = host.launch() as SplashActivity
        await("the splash stops on its error") { splash.findViewById<TextView>(R.id.textView_errorMessage_splash).text.isNotEmpty() }
        val logo = splash.findViewById<View>(R.id.imageView_logo_splash)

        val now = SystemClock.uptimeMillis()
        logo.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        // The cancel comes with the same timestamp as the down, as when a parent takes over the
        // gesture. Stepping past 3 s then shows the hold was dropped.
        logo.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 5f, 5f, 0))
        host.step(3100)
        assertTrue("a press taken over by a parent opens nothing", splash.supportFragmentManager.findFragmentByTag("PasswordDialog") == null)

        longPress(logo)
        splash.passwordDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        host.step()
        assertTrue(splash.supportFragmentManager.findFragmentByTag("PasswordDialog") == null)

        longPress(logo)
        enterPassword(splash, "1234")
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.passwordDialogFragment_incorrectPassword_message), alert.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // After a wrong password the prompt stays open, so the next attempt can be typed into the
        // same dialog.
        assertTrue(splash.passwordDialog().isShowing)
        alert.dismiss()

        enterPassword(splash, "5889")
        awaitScreen<SettingsActivity>(5_000)
        // Either state is accepted, since the splash may still be finishing when the settings
        // screen is seen.
        assertTrue(splash.isFinishing || splash.isDestroyed)
    }
}
