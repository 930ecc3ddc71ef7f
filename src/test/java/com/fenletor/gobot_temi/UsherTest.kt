package com.fenletor.gobot_temi

import com.fenletor.gobot_temi.host.AndroidHost.Companion.ANDROID_ID
import com.fenletor.gobot_temi.scene.promotion.PromotionActivity
import com.fenletor.gobot_temi.scene.usher.UsherActivity
import com.fenletor.gobot_temi.scene.usher.UsherFragment
import com.fenletor.gobot_temi.scene.usher.UsherMainFragment
import com.fenletor.gobot_temi.service.BluetoothService
import com.robotemi.sdk.listeners.OnDetectionStateChangedListener
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class UsherTest : AppTest() {
    private val cmd = "cmd/temi/$ANDROID_ID"
    private val showTable = """{"actionId":"a1","ticketNo":"A12","tableNo":"T1","actions":[{"action":"ready","location":"Entrance"},""" +
        """{"action":"go","location":"table 1"},{"action":"return","location":"home base"}]}"""

    private fun UsherActivity.screen() = supportFragmentManager.findFragmentById(R.id.fragment_usher_view)

    private fun UsherActivity.awaitMain() = await("the main screen is back") { screen() is UsherMainFragment && screen()!!.isResumed }

    @Test
    fun usherMode() {
        val usher = startIn<UsherActivity>("usher")
        usher.awaitMain()
        await("the welcome is spoken") { spoken().containsAll(listOf("Welcome", "Please wait to be seated")) }
        val main = usher.screen() as UsherMainFragment
        await("the eyes show") { !main.isAnimationShowing }
        val before = spoken().size
        robot.detectionStateChanged(OnDetectionStateChangedListener.DETECTED)
        assertTrue(listOf(main.title, main.subTitle) in listOf(listOf("Welcome", "Please wait to be seated"), listOf("Hello", "A table will be ready soon")))
        assertEquals(listOf(main.title, main.subTitle), spoken().drop(before))

        command("$cmd/show-table", showTable)
        awaitHeard("received", "a1")
        await("the flow runs to its end", 40_000) { spoken().contains("Enjoy your meal") && arrivals() == 3 && usher.screen() is UsherMainFragment }
        assertEquals(listOf("entrance", "table 1", "home base"), robotTrips())
        val flow = spoken().dropWhile { it != "Ticket A12" }
        assertEquals(listOf("Ticket A12", "Please follow me to table T1", "Ticket A12", "Please have a seat", "Enjoy your meal"), flow.take(5))
        awaitHeard("state", "1")
    }

    @Test
    fun tripStopsAndReleaseResumesARunningFlow() {
        val usher = startIn<UsherActivity>("usher")
        robot.travelMillis = 3000
        command("$cmd/show-table", showTable)
        await("the robot leads to the table") { robotTrips().contains("table 1") }
        EventBus.getDefault().post(BluetoothService.Event.StopTask(isStop = true))
        awaitHeard("bluetooth/tripped", "1")
        await("the trip message is spoken") { spoken().contains("I have tripped, please help me") }
        host.run(1000)
        assertEquals(1, arrivals())

        EventBus.getDefault().post(BluetoothService.Event.StopTask(isStop = false))
        awaitHeard("bluetooth/tripped", "0", times = 2)
        await("the flow resumes to its end", 40_000) { arrivals() == 3 && usher.screen() is UsherMainFragment }
        assertEquals(listOf("entrance", "table 1", "table 1", "home base"), robotTrips())
    }

    @Test
    fun cancelChargeWakeUpAndSwitchMode() {
        val usher = startIn<UsherActivity>("usher")
        usher.awaitMain()
        command("$cmd/show-table", """{"actionId":"a2","ticketNo":"A1","tableNo":"T9","actions":[{"action":"ready","location":"nowhere"}]}""")
        awaitHeard("received", "a2")
        host.run(500)
        assertTrue("an unknown location starts nothing", usher.screen() is UsherMainFragment && robotTrips().isEmpty())

        command("$cmd/show-table", showTable)
        await("the flow starts") { robotTrips().isNotEmpty() }
        command("$cmd/cancel", """{"actionId":"c1","actions":[{"action":"return","location":"kitchen"}]}""")
        awaitHeard("state", "3")
        await("the robot returns to the cancel location") { robotTrips().last() == "kitchen" && spoken().contains("Task cancelled, going back") }
        usher.awaitMain()

        command("$cmd/charge", """{"actionId":"h1"}""")
        awaitHeard("state", "4")
        await("the robot goes to charge") { robotTrips().last() == "home base" }
        usher.awaitMain()

        command("$cmd/wake-up", """{"actionId":"w1","actions":[{"action":"ready","location":"entrance"}]}""")
        await("the robot wakes up to its ready location") { robotTrips().last() == "entrance" && usher.screen() is UsherFragment }
        usher.awaitMain()

        command("$cmd/switch-mode", """{"actionId":"m1","mode":"promoter"}""")
        awaitScreen<PromotionActivity>()
        await("the usher screen ends") { usher.isDestroyed }
    }
}
