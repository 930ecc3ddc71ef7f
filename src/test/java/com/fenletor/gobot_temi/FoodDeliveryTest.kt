/*
 * Runs one food order through the delivery screen. An MQTT order fills the ready screen and
 * enables Go. Go sends the robot to the table, and after a countdown the Get button makes the app
 * speak a message and send the robot to the order's return location. The ready screen then comes
 * back with the table cleared. MQTT is started directly rather than through the launcher, so the
 * connected status is awaited before the activity opens.
 */
package com.fenletor.gobot_temi

import android.content.Intent
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenletor.gobot_temi.host.AndroidHost.Companion.ANDROID_ID
import com.fenletor.gobot_temi.mqtt.MQTTManager
import com.fenletor.gobot_temi.other.DataHelper
import com.fenletor.gobot_temi.scene.delivery.FoodDeliveryActivity
import com.fenletor.gobot_temi.scene.delivery.FoodDeliveryFragment
import com.fenletor.gobot_temi.scene.delivery.FoodDeliveryReadyFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class FoodDeliveryTest : AppTest() {
    private val cmd = "cmd/temi/$ANDROID_ID"

    private fun FoodDeliveryActivity.screen() = supportFragmentManager.findFragmentById(R.id.fragment_delivery_view)

    @Test
    fun foodDeliveryScreen() {
        listen()
        MQTTManager.shared.startService()
        awaitHeard("connected", "2")
        val activity = host.startActivity<FoodDeliveryActivity>(Intent(app, FoodDeliveryActivity::class.java))
        // Orders are sent only once locationList is loaded, because the next step relies on an
        // unknown location being refused.
        await("the ready screen waits for an order") { activity.screen() is FoodDeliveryReadyFragment && DataHelper.locationList.isNotEmpty() }
        val go = activity.findViewById<Button>(R.id.button_delivery_go)

        command("$cmd/deliver-food", """{"tableNo":"T8","foods":["Soup"],"actions":[{"action":"go","location":"nowhere"}]}""")
        // A refused order changes nothing that could be awaited, so the test waits a fixed second
        // and then checks Go is still disabled.
        host.run(1000)
        assertFalse("an order for an unknown location is not taken", go.isEnabled)

        command("$cmd/deliver-food", """{"tableNo":"T7","foods":["Noodles","Tea"],"actions":[{"action":"go","location":"Table 2"},{"action":"return","location":"home base"}]}""")
        await("the order is listed") { go.isEnabled && activity.text(R.id.textView_delivery_table) == "T7" }
        // The list shows one row per food, so two foods give two items.
        assertEquals(2, activity.findViewById<RecyclerView>(R.id.recyclerView_delivery_food_list).adapter!!.itemCount)

        go.performClick()
        await("the robot leads to the table") { activity.screen() is FoodDeliveryFragment && arrivals() == 1 }
        // Trips are reported in lower case: "Table 2" in the order is logged as "table 2".
        assertEquals(listOf("table 2"), robotTrips())
        val get = activity.findViewById<Button>(R.id.button_delivery_foods_get)
        // Either 4 or 3 is accepted, because the first poll may already fall one tick into the
        // countdown.
        await("the taking countdown starts") { get.text.toString() == "Get (4)" || get.text.toString() == "Get (3)" }
        await("the countdown ends on Get") { get.text.toString() == app.getString(R.string.deliveryFragment_taking_get_button) }
        get.performClick()
        // Get speaks the closing message and starts the second leg, so the second arrival is at
        // the return action's location.
        await("the message is said and the robot returns") { spoken().contains("Enjoy your meal") && arrivals() == 2 }
        assertEquals(listOf("table 2", "home base"), robotTrips())
        await("the ready screen is back") { activity.screen() is FoodDeliveryReadyFragment }
        assertEquals("", activity.findViewById<TextView>(R.id.textView_delivery_table).text.toString())
    }
}
