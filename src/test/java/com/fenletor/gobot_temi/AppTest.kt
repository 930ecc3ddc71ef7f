package com.fenletor.gobot_temi

import android.app.Activity
import android.widget.TextView
import com.fenletor.gobot_temi.host.AndroidHost
import com.fenletor.gobot_temi.host.AndroidHost.Companion.ANDROID_ID
import com.fenletor.gobot_temi.sound.SoundPlayer
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpServer
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/**
 * Runs the app under the start's host, with the broker and the web-service replacement that
 * .ci/run starts, and a test client on the broker that hears everything the app publishes.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var host: AndroidHost
    val app get() = host.app
    val robot get() = host.robot
    val heard = CopyOnWriteArrayList<Pair<String, String>>()
    private var client: MqttClient? = null

    @Before
    fun startHost() {
        host = AndroidHost().prepare()
        robot.travelMillis = 300
    }

    @After
    fun stopHost() {
        host.close()
        client?.run { disconnect(); close() }
    }

    /** The test's own client on the broker, hearing every status topic of the app */
    fun listen() {
        client = MqttClient("tcp://127.0.0.1:1883", "test-" + UUID.randomUUID(), MemoryPersistence()).apply {
            connect(MqttConnectOptions().apply { isCleanSession = true })
            subscribe("dt/temi/$ANDROID_ID/#") { topic, message -> heard.add(topic.substringAfter("dt/temi/$ANDROID_ID/") to String(message.payload)) }
        }
    }

    fun command(topic: String, payload: String) = client!!.publish(topic, payload.toByteArray(), 1, false)

    fun heard(topic: String, payload: String) = heard.count { it == topic to payload }

    fun awaitHeard(topic: String, payload: String, times: Int = 1) =
        assertTrue("heard $topic $payload in ${heard.toList()}", host.runUntil(10_000) { heard(topic, payload) >= times })

    fun await(what: String, timeoutMillis: Long = 15_000, condition: () -> Boolean) =
        assertTrue("$what; robot: ${ShadowLog.getLogsForTag("Robot").takeLast(8).map { it.msg }}", host.runUntil(timeoutMillis, condition))

    /** Each location the robot was sent to, in order */
    fun robotTrips() = ShadowLog.getLogsForTag("Robot").map { it.msg }.filter { it.startsWith("goTo ") }.map { it.removePrefix("goTo ") }

    fun arrivals() = ShadowLog.getLogsForTag("Robot").count { it.msg.startsWith("arrived at ") }

    /** Each line the app has spoken since its speech engine started */
    fun spoken(): List<String> = SoundPlayer.shared.textToSpeech?.let { shadowOf(it).spokenTextList } ?: listOf()

    inline fun <reified T : Activity> awaitScreen(timeoutMillis: Long = 30_000): T {
        await("${T::class.java.simpleName} opens", timeoutMillis) { host.current is T }
        return host.current as T
    }

    /** Launches the app from its launcher with the working mode saved and waits for the mode's screen */
    inline fun <reified T : Activity> startIn(mode: String): T {
        GoBotTemi.setPreferenceAsString(R.string.pref_working_mode_key, mode)
        listen()
        host.launch()
        val screen = awaitScreen<T>()
        awaitHeard("connected", "2")
        return screen
    }

    fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
}

/** A web service of the test's own, serving a changed copy of the registered device record */
class TestWebService(change: JsonObject.() -> Unit, private val files: Map<String, ByteArray> = mapOf()) : AutoCloseable {
    val requests = AtomicInteger()
    private val record = Gson().fromJson(File(AndroidHost.baseDir, "stubs/webservice/api/devices/$ANDROID_ID").readText(), JsonObject::class.java).apply(change)
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            requests.incrementAndGet()
            val path = exchange.requestURI.rawPath.removePrefix("/")
            val body = if (path == "api/devices/$ANDROID_ID") record.toString().toByteArray() else files[path]
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}/"

    init {
        GoBotTemi.setPreferenceAsString(R.string.pref_webServiceUrl_key, url)
    }

    override fun close() = server.stop(0)
}
