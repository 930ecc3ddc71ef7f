// Replacement for com.kevincheng.papercupphone (not served by any registry here): the app's MQTT
// client, handing on to Eclipse Paho. Messages in and out travel as EventBus events.
package com.kevincheng.papercupphone

class PaperCupPhone {
    class Launcher {
        /** The message the broker publishes for this client when its link drops uncleanly */
        data class Will(val topic: String, val message: String, val qos: Int, val retained: Boolean)
    }

    class Event {
        class Topic {
            /** Posted by the app: the client publishes it */
            data class PublishMessage(val topic: String, val message: String, val qos: Int, val retained: Boolean)
        }

        /** Posted by the client for each message arriving on a subscribed topic */
        data class IncomingMessage(val topic: String, val message: String)

        /** Posted by the client on connect, loss and reconnect */
        data class ConnectionStatus(val isConnected: Boolean)
    }
}
