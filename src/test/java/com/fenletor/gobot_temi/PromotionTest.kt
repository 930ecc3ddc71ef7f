/*
 * Covers promoter mode. A start-promotion task shows the playlist images, speaks the welcome, and
 * walks its locations. A detected person holds the walk until they leave. A new task replaces the
 * running one, and StopTask events trip and release it. Low battery ends the round at its first
 * location and sends the robot to charge. promotion() builds every payload, with only the
 * locations varying.
 */
package com.fenletor.gobot_temi

import android.view.View
import android.widget.ImageView
import com.fenletor.gobot_temi.host.AndroidHost.Companion.ANDROID_ID
import com.fenletor.gobot_temi.other.DataHelper
import com.fenletor.gobot_temi.scene.promotion.PromotionActivity
import com.fenletor.gobot_temi.scene.promotion.PromotionFragment
import com.fenletor.gobot_temi.scene.promotion.PromotionReadyFragment
import com.fenletor.gobot_temi.service.BluetoothService
import com.robotemi.sdk.BatteryData
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PromotionTest : AppTest() {
    private val cmd = "cmd/temi/$ANDROID_ID"
    /**
     * Fixed return location, fixed order and no shuffle keep the trip order predictable, so tests
     * can compare exact lists.
     */
    private fun promotion(locations: String) =
        """{"actionId":"p1","promotionTask":{"returnToLocation":"home base","randomPath":false,"locations":[$locations],"shufflePlay":false}}"""

    private fun PromotionActivity.screen() = supportFragmentManager.findFragmentById(R.id.fragment_promotion_view)

    @Test
    fun promotionMode() {
        val activity = startIn<PromotionActivity>("promoter")
        await("the ready screen shows") { activity.screen() is PromotionReadyFragment }
        // The playlist becomes copies of its first two items with durations 1 and 6. The index
        // check after 4 s depends on these values.
        DataHelper.playlist = arrayListOf(DataHelper.playlist!![0].copy(duration = 1), DataHelper.playlist!![1].copy(duration = 6))
        command("$cmd/start-promotion", promotion(""""Entrance","table 1""""))
        awaitHeard("received", "p1")
        await("the promotion screen shows") { activity.screen() is PromotionFragment }
        host.step(4000)
        assertEquals("each image stays for its own duration", 0, (activity.screen() as PromotionFragment).playListIndex)
        val photo = activity.findViewById<ImageView>(R.id.imageView_promotion_photo)
        await("the first playlist image shows") { photo.visibility == View.VISIBLE && photo.drawable != null }
        assertTrue(spoken().contains(app.getString(R.string.usherFragment_welcome_message)))

        await("the first leg arrives") { arrivals() == 1 }
        // The first leg goes to the second listed location; the round then comes back to the
        // first, as lowBatteryEndsTheRound shows.
        assertEquals(listOf("table 1"), robotTrips())
        // Detection state 2 stands for a person in front. Six seconds with no new trip show the
        // walk is held, and state 0 lets it go on.
        robot.detectionStateChanged(2)
        host.run(6000)
        assertEquals("a person in front holds the walk", listOf("table 1"), robotTrips())
        robot.detectionStateChanged(0)
        await("the walk goes on") { robotTrips() == listOf("table 1", "entrance") }
    }

    @Test
    fun aNewPromotionReplacesTheRunningOne() {
        val activity = startIn<PromotionActivity>("promoter")
        command("$cmd/start-promotion", promotion(""""entrance","table 1""""))
        await("the first promotion walks") { arrivals() == 1 }
        command("$cmd/start-promotion", promotion(""""table 2","kitchen""""))
        await("the new promotion walks") { robotTrips().last() == "kitchen" && activity.screen() is PromotionFragment }
        // StopTask is posted on EventBus as the Bluetooth service would. isStop = true is
        // published as tripped "1", and isStop = false releases the task.
        EventBus.getDefault().post(BluetoothService.Event.StopTask(isStop = true))
        awaitHeard("bluetooth/tripped", "1")
        // The trip count is taken before the release, so any later trip shows the walk went on.
        val trips = robotTrips().size
        EventBus.getDefault().post(BluetoothService.Event.StopTask(isStop = false))
        await("the release walks the new promotion on") { robotTrips().size > trips }
        assertTrue(robotTrips().last() in listOf("table 2", "kitchen"))
    }

    @Test
    fun lowBatteryEndsTheRound() {
        val activity = startIn<PromotionActivity>("promoter")
        command("$cmd/start-promotion", promotion(""""entrance","table 1""""))
        await("the promotion walks") { robotTrips().isNotEmpty() }
        robot.batteryChanged(BatteryData(10, false))
        await("the round ends with the robot sent to charge", 20_000) { robotTrips().lastOrNull() == "home base" }
        // Expected order: table 1 first, then back to entrance to end the round, then home base to
        // charge.
        assertEquals("the round comes back to its first location", listOf("table 1", "entrance", "home base"), robotTrips())
        awaitHeard("state", "4")
        // The ready screen must stay while the robot reports charging, that is, once it is docked.
        await("docked, the ready screen stays") { activity.screen() is PromotionReadyFragment && robot.batteryData!!.isCharging }
    }
}
