package com.fenletor.gobot_temi

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import com.fenletor.gobot_temi.host.AndroidHost.Companion.ANDROID_ID
import com.fenletor.gobot_temi.host.AndroidHost.Companion.BOARD_ADDRESS
import com.fenletor.gobot_temi.other.Device
import com.fenletor.gobot_temi.scene.usher.UsherActivity
import com.robotemi.sdk.BatteryData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/** The serial board on the other end of the app's Bluetooth socket */
class Board(private val test: AppTest) {
    /**
     * The socket is built from the board address and the serial port profile UUID. Its shadow's
     * feeder and sink are the streams the app reads and writes, as the "<CONNECTED>" line read
     * back shows.
     */
    private val socket: BluetoothSocket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BOARD_ADDRESS)
        .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
    /**
     * Holds bytes taken from the sink that have not yet been returned as a line. It is kept across
     * calls so a second line that arrived together with the first is not lost.
     */
    private val received = StringBuilder()

    fun send(line: String) = shadowOf(socket).inputStreamFeeder.run { write(line.toByteArray()); flush() }

    /** The next line the app wrote to the board */
    fun readLine(): String {
        val sink = shadowOf(socket).outputStreamSink
        test.await("the board gets a line") {
            // Drains every byte available right now, then reports whether a whole CRLF-ended line
            // is buffered. await repeats this until one is, or times out.
            while (sink.available() > 0) received.append(sink.read().toChar())
            received.contains("\r\n")
        }
        // Example: with "<CONNECTED>\r\n<FAN" buffered, this returns "<CONNECTED>" and deletes 13
        // characters (11 plus the CRLF), leaving "<FAN" for the next call.
        return received.substring(0, received.indexOf("\r\n")).also { received.delete(0, it.length + 2) }
    }
}

class BluetoothBridgeTest : AppTest() {
    private val cmd = "cmd/temi/$ANDROID_ID"

    private fun connectedBoard(): Board {
        GoBotTemi.setPreferenceAsBoolean(R.string.pref_bluetooth_service_key, true)
        startIn<UsherActivity>("usher")
        await("the board is connected") { Device.isBluetoothConnected }
        return Board(this).also { assertEquals("<CONNECTED>", it.readLine()) }
    }

    @Test
    fun bluetoothBridge() {
        startIn<UsherActivity>("usher")
        command("$cmd/bluetooth/switch", """{"actionId":"s1","mode":1}""")
        awaitHeard("bluetooth/switched", "1")
        val board = Board(this)
        assertEquals("<CONNECTED>", board.readLine())

        board.send("H")
        awaitHeard("bluetooth/overheating", "1")
        board.send("N")
        // An overheating "0" is already published once when the state is first reported, as
        // mqttLink also expects. So the reply to "N" is the second such message, and the same
        // holds for tripped "0" after "S".
        awaitHeard("bluetooth/overheating", "0", times = 2)
        board.send("o")
        awaitHeard("bluetooth/fan/status", "o")
        board.send("T")
        awaitHeard("bluetooth/tripped", "1")
        assertTrue(Device.isTrip)
        board.send("S")
        awaitHeard("bluetooth/tripped", "0", times = 2)
        assertFalse(Device.isTrip)

        command("$cmd/bluetooth/fan/switch", """{"actionId":"b1","command":"<FAN ON>"}""")
        assertEquals("<FAN ON>", board.readLine())
        // A charging battery reading is passed to the board as a "<CHARGING>" line.
        robot.batteryChanged(BatteryData(60, true))
        assertEquals("<CHARGING>", board.readLine())

        command("$cmd/bluetooth/switch", """{"actionId":"s0","mode":0}""")
        awaitHeard("bluetooth/switched", "0")
        // Switching off by command also stores the service preference as false, not only closing
        // the link.
        assertFalse(GoBotTemi.getPreferenceAsBoolean(R.string.pref_bluetooth_service_key, R.bool.pref_bluetooth_service_def))
        assertFalse(Device.isBluetoothConnected)
    }

    @Test
    fun boardLineOfNoStateChangesNothing() {
        val board = connectedBoard()
        // Counts every message heard under bluetooth/, so an extra one caused by "X" would change
        // the total.
        fun boardNews() = heard.count { it.first.startsWith("bluetooth/") }
        val before = boardNews()
        board.send("X")
        // A fixed 1.5 s run is used instead of await, because the check is that nothing arrives.
        host.run(1500)
        assertEquals(before, boardNews())
        assertFalse(Device.isOverHeat || Device.isTrip || Device.ON_5v || Device.ON_12v)
    }
}
