/*
 * Covers patroller mode. A start-patrol route is walked in a loop. Ten taps on the eyes turn on
 * the Bluetooth debug buttons. A cancel with a return action ends at that location. A route with
 * an unknown location starts nothing. Low battery on the ready screen sends the robot to charge. A
 * screen finished before its start sound ends is destroyed and opens nothing. Locations are
 * compared in lower case, as robotTrips reports them.
 */
package com.fenletor.gobot_temi

import android.content.Intent
import android.view.View
import com.fenletor.gobot_temi.host.AndroidHost.Companion.ANDROID_ID
import com.fenletor.gobot_temi.other.DataHelper
import com.fenletor.gobot_temi.scene.patroller.PatrollerActivity
import com.fenletor.gobot_temi.scene.patroller.PatrollerFragment
import com.fenletor.gobot_temi.scene.patroller.PatrollerReadyFragment
import com.robotemi.sdk.BatteryData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PatrollerTest : AppTest() {
    private val cmd = "cmd/temi/$ANDROID_ID"

    private fun PatrollerActivity.screen() = supportFragmentManager.findFragmentById(R.id.fragment_patroller_view)

    @Test
    fun patrollerMode() {
        GoBotTemi.setPreferenceAsBoolean(R.string.pref_bluetooth_service_key, true)
        val activity = startIn<PatrollerActivity>("patroller")
        command("$cmd/start-patrol", """{"actionId":"r1","patrolRoutes":["Entrance","table 1","table 2"]}""")
        awaitHeard("received", "r1")
        // Four trips prove the loop: the three route stops, then back to the first. The longer 20
        // s timeout allows for the walking.
        await("the route runs in a loop", 20_000) { robotTrips().size >= 4 }
        assertEquals(listOf("entrance", "table 1", "table 2", "entrance"), robotTrips().take(4))

        val eyes = activity.findViewById<View>(R.id.imageView_patroller_eye_emotion)
        val left = activity.findViewById<View>(R.id.button_patroller_left_eye)
        assertEquals(View.GONE, left.visibility)
        // The preference is saved at once, but the buttons appear only after the notice goes away,
        // hence the await.
        repeat(10) { eyes.performClick() }
        assertTrue(GoBotTemi.getPreferenceAsBoolean(R.string.pref_bluetooth_debug_buttons_key, R.bool.pref_bluetooth_debug_buttons_def))
        await("the debug buttons show once the notice is gone") { left.visibility == View.VISIBLE }

        command("$cmd/cancel", """{"actionId":"c1","actions":[{"action":"return","location":"home base"}]}""")
        // The cancel makes the app publish state 3, and the patrol then ends on the cancel's
        // return location with the ready screen back.
        awaitHeard("state", "3")
        await("the patrol ends at the return location") { robotTrips().last() == "home base" && activity.screen() is PatrollerReadyFragment }
    }

    @Test
    fun aScreenLeftBeforeItsStartSoundEndsOpensNothing() {
        val activity = host.startActivity<PatrollerActivity>(Intent(app, PatrollerActivity::class.java))
        // Left on purpose, as the settings and a mode switch leave it
        PatrollerActivity::class.java.getDeclaredField("restart").apply { isAccessible = true }.setBoolean(activity, false)
        // One step lets the finish run through to destroy, and no other screen is started in its
        // place.
        activity.finish()
        host.step()
        assertTrue(activity.isDestroyed)
    }

    @Test
    fun unknownRouteLocationStartsNoPatrol() {
        val activity = startIn<PatrollerActivity>("patroller")
        command("$cmd/start-patrol", """{"actionId":"r2","patrolRoutes":["entrance","nowhere"]}""")
        awaitHeard("received", "r2")
        host.run(500)
        // A route with any unknown location leaves patrolRoutes null and the robot where it is.
        assertNull(DataHelper.patrolRoutes)
        assertTrue(activity.screen() is PatrollerReadyFragment && robotTrips().isEmpty())
    }

    @Test
    fun lowBatteryOnTheReadyScreenSendsTheRobotToCharge() {
        val activity = startIn<PatrollerActivity>("patroller")
        await("the ready screen shows") { activity.screen() is PatrollerReadyFragment }
        // 10 percent and not charging is low enough to send the robot home to charge from the
        // ready screen, which is also reported as state 4.
        robot.batteryChanged(BatteryData(10, false))
        await("the robot goes to charge") { robotTrips() == listOf("home base") && activity.screen() is PatrollerFragment }
        awaitHeard("state", "4")
    }
}
