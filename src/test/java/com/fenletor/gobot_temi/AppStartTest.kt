/*
 * Checks that app start-up sends each log line both to logcat and to a dated CSV file under the
 * downloads folder, initialises the image loader, and applies a saved language to the device and
 * the app's configuration. The second test checks that the app's crash handler logs a crash and
 * then passes it on to whichever default handler is installed.
 */
package com.fenletor.gobot_temi

import com.fenletor.gobot_temi.other.Device
import com.fenletor.gobot_temi.other.RobotLocale
import com.nostra13.universalimageloader.core.ImageLoader
import com.orhanobut.logger.Logger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog
import java.io.File

class AppStartTest : AppTest() {
    @Test
    fun appStart() {
        Logger.w("a line for logcat and disk")
        val logs = File(GoBotTemi.DOWNLOADS_DIRECTORY, "logs")
        await("the line reaches the CSV log file") {
            // listFiles gives null until the logs folder exists, and `== true` turns that into
            // false so await keeps polling. A line matches only if it has the ",WARN," field and
            // ends with the message as its last field.
            logs.listFiles()?.any { file -> file.name.endsWith(".csv") && file.readLines().any { it.contains(",WARN,") && it.endsWith(",a line for logcat and disk") } } == true
        }
        assertTrue(ShadowLog.getLogs().any { it.msg.contains("a line for logcat and disk") })
        assertTrue(ImageLoader.getInstance().isInited)

        // The language is saved as the enum's string form, and updateLocale has to run before the
        // change shows in Device and the resources.
        GoBotTemi.setPreferenceAsString(R.string.pref_language_key, RobotLocale.TCZH.toString())
        GoBotTemi.updateLocale()
        assertEquals(RobotLocale.TCZH, Device.currentLocale)
        assertEquals(RobotLocale.TCZH.wordLocale, app.resources.configuration.locale)
    }

    @Test
    fun aCrashIsLoggedAndHandedOn() {
        val handedOn = mutableListOf<Throwable>()
        val saved = Thread.getDefaultUncaughtExceptionHandler()
        // A recording handler stands in as the default so the crash that is handed on can be
        // compared by identity. The finally block puts back the saved handler, so other tests are
        // unaffected.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn.add(e) }
        try {
            val crash = IllegalStateException("crash")
            GoBotTemi().uncaughtException(Thread.currentThread(), crash)
            assertEquals(listOf(crash), handedOn)
            assertTrue(ShadowLog.getLogs().any { it.msg.contains("CRASH LOG") })
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(saved)
        }
    }
}
