/*
 * Checks the app's MQTT link. On start in usher mode it publishes its mode, battery and board
 * states. A $CONNECTED message makes it announce itself again. Each command topic is acknowledged
 * on "received" with its actionId. A payload that is not JSON is dropped without affecting later
 * commands or the screen.
 */
package com.fenletor.gobot_temi

import com.fenletor.gobot_temi.host.AndroidHost.Companion.ANDROID_ID
import com.fenletor.gobot_temi.scene.usher.UsherActivity
import com.fenletor.gobot_temi.scene.usher.UsherMainFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MqttLinkTest : AppTest() {
    private val cmd = "cmd/temi/$ANDROID_ID"

    @Test
    fun mqttLink() {
        startIn<UsherActivity>("usher")
        for ((topic, payload) in listOf("mode" to "usher", "battery" to "80", "bluetooth/overheating" to "0", "bluetooth/tripped" to "0")) {
            awaitHeard(topic, payload)
        }
        // The state may be published as either 2 or 0 at start, so only the sum of the two counts
        // is checked.
        assertTrue(heard("state", "2") + heard("state", "0") > 0)

        // The dollar sign is escaped so the topic begins with a literal "$CONNECTED". The replies
        // are the second "connected" and second "tripped" messages, hence times = 2.
        command("\$CONNECTED/$ANDROID_ID", "")
        awaitHeard("connected", "2", times = 2)
        awaitHeard("bluetooth/tripped", "0", times = 2)

        val commands = listOf("wake-up" to """{"actionId":"w1","actions":[]}""", "cancel" to """{"actionId":"c1","actions":[]}""",
            "start-promotion" to """{"actionId":"p1","promotionTask":{"locations":[]}}""", "start-patrol" to """{"actionId":"r1","patrolRoutes":[]}""",
            "bluetooth/switch" to """{"actionId":"s1","mode":0}""", "bluetooth/fan/switch" to """{"actionId":"b1","command":"<FAN ON>"}""")
        // All six commands are published before any acknowledgement is awaited. Each actionId is
        // then expected on "received", so none may be lost while the others are handled.
        commands.forEach { (topic, payload) -> command("$cmd/$topic", payload) }
        listOf("w1", "c1", "p1", "r1", "s1", "b1").forEach { awaitHeard("received", it) }
    }

    @Test
    fun commandThatFailsToParseIsDropped() {
        val usher = startIn<UsherActivity>("usher")
        command("$cmd/show-table", "{not json")
        command("$cmd/wake-up", """{"actionId":"w2","actions":[]}""")
        awaitHeard("received", "w2")
        // Exactly one acknowledgement means the malformed show-table payload got none, and the
        // usher main screen is still in place.
        assertEquals(1, heard.count { it.first == "received" })
        assertTrue(usher.supportFragmentManager.findFragmentById(R.id.fragment_usher_view) is UsherMainFragment)
    }
}
