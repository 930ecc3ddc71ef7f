/*
 * Drives the usher screen through MQTT commands on its own topic and through Bluetooth trip
 * events. For each case it checks the spoken lines, the robot's trips and arrivals, the replies
 * heard back and which fragment fills the usher view. The show-table payload leads the guest from
 * a ready spot to a table and back home. Several cases hand events straight to the running
 * UsherFragment at the moment the robot reports an arrival. This hits the short window as the eyes
 * fade out, which a broker message could miss. awaitMain is the common end point: the main
 * fragment must be back and resumed.
 */
package com.fenletor.gobot_temi

import com.fenletor.gobot_temi.host.AndroidHost.Companion.ANDROID_ID
import com.fenletor.gobot_temi.model.ActionResponse
import com.fenletor.gobot_temi.mqtt.MQTTManager
import com.fenletor.gobot_temi.scene.promotion.PromotionActivity
import com.fenletor.gobot_temi.scene.usher.DescriptionView
import com.fenletor.gobot_temi.scene.usher.UsherActivity
import com.fenletor.gobot_temi.scene.usher.UsherFragment
import com.fenletor.gobot_temi.scene.usher.UsherMainFragment
import com.fenletor.gobot_temi.service.BluetoothService
import com.google.gson.Gson
import com.robotemi.sdk.listeners.OnDetectionStateChangedListener
import com.robotemi.sdk.listeners.OnGoToLocationStatusChangedListener
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class UsherTest : AppTest() {
    /**
     * ANDROID_ID is the id AndroidHost.prepare writes into Settings.Secure, so every command topic
     * here is addressed to this device.
     */
    private val cmd = "cmd/temi/$ANDROID_ID"
    /**
     * Three actions: ready at "Entrance", go to "table 1", return to "home base". usherMode
     * expects the trips to be recorded as "entrance", "table 1", "home base", so the first name
     * shows up lowercased.
     */
    private val showTable = """{"actionId":"a1","ticketNo":"A12","tableNo":"T1","actions":[{"action":"ready","location":"Entrance"},""" +
        """{"action":"go","location":"table 1"},{"action":"return","location":"home base"}]}"""

    /**
     * Whatever fragment currently fills fragment_usher_view, or null when none does.
     */
    private fun UsherActivity.screen() = supportFragmentManager.findFragmentById(R.id.fragment_usher_view)

    /**
     * Checks both the type and isResumed, because a newly added main fragment can be found before
     * it is resumed.
     */
    private fun UsherActivity.awaitMain() = await("the main screen is back") { screen() is UsherMainFragment && screen()!!.isResumed }

    /** Runs action once the screen has taken the robot's arrival at location, as the eyes begin to fade out */
    private fun onArrival(at: String, action: () -> Unit) = robot.addOnGoToLocationStatusChangedListener(object : OnGoToLocationStatusChangedListener {
        // The listener removes itself before it runs action. So action runs once, on the first
        // "complete" for that location, and a later arrival at the same place does not run it
        // again.
        override fun onGoToLocationStatusChanged(location: String, status: String, descriptionId: Int, description: String) {
            if (location == at && status == "complete") {
                robot.removeOnGoToLocationStatusChangedListener(this)
                action()
            }
        }
    })

    @Test
    fun usherMode() {
        val usher = startIn<UsherActivity>("usher")
        usher.awaitMain()
        await("the welcome is spoken") { spoken().containsAll(listOf("Welcome", "Please wait to be seated")) }
        val main = usher.screen() as UsherMainFragment
        await("the eyes show") { !main.isAnimationShowing }
        // Lines spoken so far are counted so that only the lines caused by the detection are
        // compared below.
        val before = spoken().size
        robot.detectionStateChanged(OnDetectionStateChangedListener.DETECTED)
        // The greeting is one of two title and subtitle pairs. Either is accepted, but the spoken
        // lines after the detection must be exactly the pair shown.
        assertTrue(listOf(main.title, main.subTitle) in listOf(listOf("Welcome", "Please wait to be seated"), listOf("Hello", "A table will be ready soon")))
        assertEquals(listOf(main.title, main.subTitle), spoken().drop(before))

        command("$cmd/show-table", showTable)
        awaitHeard("received", "a1")
        // Three arrivals are needed, one each at entrance, table 1 and home base, within a 40 s
        // timeout.
        await("the flow runs to its end", 40_000) { spoken().contains("Enjoy your meal") && arrivals() == 3 && usher.screen() is UsherMainFragment }
        assertEquals(listOf("entrance", "table 1", "home base"), robotTrips())
        // Drops the welcome lines before the first ticket call, so the flow's own five lines are
        // compared in order.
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
        // Registered early so that on the arrival at home base a second trip reaches the fragment
        // directly. The second half of this test then checks that trip.
        onArrival("home base") { (usher.screen() as UsherFragment).onMessageEvent(BluetoothService.Event.StopTask(isStop = true)) }
        // Posted while the robot is on its way to table 1. After a further second of running, only
        // the entrance arrival may have happened.
        EventBus.getDefault().post(BluetoothService.Event.StopTask(isStop = true))
        awaitHeard("bluetooth/tripped", "1")
        await("the trip message is spoken") { spoken().contains("I have tripped, please help me") }
        host.run(1000)
        assertEquals(1, arrivals())

        EventBus.getDefault().post(BluetoothService.Event.StopTask(isStop = false))
        awaitHeard("bluetooth/tripped", "0", times = 2)
        await("the flow resumes to its way back", 40_000) { arrivals() == 3 }
        // "table 1" appears twice: the trip broke off the trip to the table, and the release
        // started it again.
        assertEquals(listOf("entrance", "table 1", "table 1", "home base"), robotTrips())

        // A trip as the eyes fade out on the arrival home holds the flow until its release
        host.run(1500)
        val flow = usher.screen()
        assertTrue("the screen stays while tripped", flow is UsherFragment)
        (flow as UsherFragment).onMessageEvent(BluetoothService.Event.StopTask(isStop = false))
        usher.awaitMain()
    }

    @Test
    fun cancelAndTripAtTheFlowsTurns() {
        val usher = startIn<UsherActivity>("usher")
        robot.travelMillis = 3000
        command("$cmd/show-table", showTable)
        await("the flow starts") { usher.screen() is UsherFragment }
        // Parsed into the same ActionResponse shape the cancel command carries, so it can be given
        // to the fragment as a CancelTask without the broker.
        val cancel = Gson().fromJson("""{"actionId":"c1","actions":[{"action":"return","location":"kitchen"}]}""", ActionResponse::class.java)
        // As the eyes fade out on the arrival: a cancel, then a trip and its release while the
        // cancel message is said
        onArrival("entrance") {
            val flow = usher.screen() as UsherFragment
            flow.onMessageEvent(MQTTManager.Event.CancelTask(cancel))
            flow.onMessageEvent(BluetoothService.Event.StopTask(isStop = true))
            flow.onMessageEvent(BluetoothService.Event.StopTask(isStop = false))
        }
        await("the robot still returns to the cancel location") { robotTrips().lastOrNull() == "kitchen" }
        // The cancel message is expected twice: once on the cancel, and once more after the trip's
        // release.
        assertEquals("said once, then once more after the release", 2, spoken().count { it == "Task cancelled, going back" })
        usher.awaitMain()
    }

    @Test
    fun descriptionCancelledWhileHoldingTellsNoOne() {
        // Built straight on the application context, without an activity, to test the view's
        // listener timing alone.
        val view = DescriptionView(app)
        var ends = 0
        val listener = object : DescriptionView.Listener { override fun onAnimationEnd() { ends++ } }
        view.startAnimation(listener)
        // 4000 ms of looper time is expected to cover the animation and its holding, so the
        // listener is told once.
        host.step(4000)
        assertEquals("told after the animation and its holding", 1, ends)
        view.startAnimation(listener)
        // The second run is cancelled 3 s in, while holding. Two more seconds bring it past the 4
        // s the first run needed, and the count must stay at 1.
        host.step(3000)
        view.cancelAnimation()
        host.step(2000)
        assertEquals(1, ends)
    }

    @Test
    fun cancelChargeWakeUpAndSwitchMode() {
        val usher = startIn<UsherActivity>("usher")
        usher.awaitMain()
        // "nowhere" is not a saved location. After half a second of running, the main screen must
        // remain and no trip may have started.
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

        // host.step starts the activity the app asks for and destroys each finishing one. So the
        // usher screen ends up destroyed without the test closing it.
        command("$cmd/switch-mode", """{"actionId":"m1","mode":"promoter"}""")
        awaitScreen<PromotionActivity>()
        await("the usher screen ends") { usher.isDestroyed }
    }
}
