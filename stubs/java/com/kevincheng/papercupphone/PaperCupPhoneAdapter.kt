// Replacement for com.kevincheng.papercupphone's adapter (not served by any registry here): one
// Paho client, connected with the app's options, subscribing its topics on every (re)connect.
package com.kevincheng.papercupphone

import android.content.Context
import android.util.Log
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Keeps one Paho client in client: connect first drops any earlier one through disconnect, then
 * builds options and a callback that closes or ignores any client no longer held there. While
 * held, it posts connection status and incoming messages as EventBus events and publishes each
 * posted PublishMessage. disconnect clears client before closing it, so late callbacks from the
 * closed client are dropped; close waits up to 2000 ms for the disconnect and logs failures.
 */
object PaperCupPhoneAdapter {
    private const val TAG = "PaperCupPhone"
    private var client: MqttAsyncClient? = null

    @JvmStatic
    fun connect(
        context: Context,
        brokerUrl: String,
        clientId: String,
        cleanSession: Boolean,
        automaticReconnect: Boolean,
        connectionTimeout: Int,
        keepAliveInterval: Int,
        userName: String?,
        will: PaperCupPhone.Launcher.Will?,
        topics: Array<String>,
        qos: IntArray
    ) {
        disconnect(context)
        val mqtt = MqttAsyncClient(brokerUrl, clientId, MemoryPersistence())
        val options = MqttConnectOptions().apply {
            isCleanSession = cleanSession
            isAutomaticReconnect = automaticReconnect
            this.connectionTimeout = connectionTimeout
            this.keepAliveInterval = keepAliveInterval
            userName?.let { this.userName = it }
            will?.let { setWill(it.topic, it.message.toByteArray(), it.qos, it.retained) }
        }
        mqtt.setCallback(object : MqttCallbackExtended {
            override fun connectComplete(reconnect: Boolean, serverURI: String) {
                // A client that was let go while it was (re)connecting ends itself here
                if (client !== mqtt) return Thread { close(mqtt) }.start()
                if (topics.isNotEmpty()) mqtt.subscribe(topics, qos)
                EventBus.getDefault().post(PaperCupPhone.Event.ConnectionStatus(true))
            }

            override fun connectionLost(cause: Throwable?) {
                if (client !== mqtt) return
                EventBus.getDefault().post(PaperCupPhone.Event.ConnectionStatus(false))
            }

            override fun messageArrived(topic: String, message: MqttMessage) {
                if (client !== mqtt) return
                EventBus.getDefault().post(PaperCupPhone.Event.IncomingMessage(topic, String(message.payload)))
            }

            override fun deliveryComplete(token: IMqttDeliveryToken?) {}
        })
        client = mqtt
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
        mqtt.connect(options, null, object : IMqttActionListener {
            override fun onSuccess(asyncActionToken: IMqttToken?) {}

            override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                Log.w(TAG, "connect to $brokerUrl failed: ${exception?.message}")
                EventBus.getDefault().post(PaperCupPhone.Event.ConnectionStatus(false))
            }
        })
    }

    @JvmStatic
    fun disconnect(context: Context) {
        val mqtt = client ?: return
        client = null
        close(mqtt)
        EventBus.getDefault().post(PaperCupPhone.Event.ConnectionStatus(false))
    }

    private fun close(mqtt: MqttAsyncClient) {
        try {
            if (mqtt.isConnected) mqtt.disconnect().waitForCompletion(2000)
        } catch (e: Exception) {
            Log.w(TAG, "disconnect: ${e.message}")
        }
        try {
            mqtt.close(true)
        } catch (e: Exception) {
            Log.w(TAG, "close: ${e.message}")
        }
    }

    // Queued on the client in the poster's thread, so a publish followed by disconnect keeps its order
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onPublishMessage(event: PaperCupPhone.Event.Topic.PublishMessage) {
        val mqtt = client ?: return
        if (!mqtt.isConnected) return
        try {
            mqtt.publish(event.topic, event.message.toByteArray(), event.qos, event.retained)
        } catch (e: Exception) {
            Log.w(TAG, "publish ${event.topic} failed: ${e.message}")
        }
    }
}
