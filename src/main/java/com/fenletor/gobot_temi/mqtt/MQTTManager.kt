/*
 * Bridges the robot to an MQTT broker through the PaperCupPhone client and EventBus. startService
 * connects with command topics under cmd/temi/<androidId> and a last-will on the connected topic.
 * Incoming messages arrive as IncomingMessage events and are parsed with Gson by topic. Most are
 * acknowledged with their actionId and re-posted as the nested Event types for the rest of the
 * app. Outgoing data never goes to the client directly: publishMessageToBroker posts
 * PublishMessage events to the bus. On connect, and when the broker queries the $CONNECTED topic,
 * a snapshot of connection, mode, state, battery and bluetooth flags is published.
 */
package com.fenletor.gobot_temi.mqtt

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.kevincheng.papercupphone.PaperCupPhone
import com.kevincheng.papercupphone.PaperCupPhoneAdapter
import com.orhanobut.logger.Logger
import com.fenletor.gobot_temi.GoBotTemi
import com.fenletor.gobot_temi.R
import com.fenletor.gobot_temi.model.ActionResponse
import com.fenletor.gobot_temi.model.BluetoothCommandResponse
import com.fenletor.gobot_temi.model.BluetoothDeviceButton
import com.fenletor.gobot_temi.model.BluetoothResponse
import com.fenletor.gobot_temi.model.CommonResponse
import com.fenletor.gobot_temi.model.DeliverFoodResponse
import com.fenletor.gobot_temi.model.PatrollerResponse
import com.fenletor.gobot_temi.model.PromotionResponse
import com.fenletor.gobot_temi.model.SwitchModeResponse
import com.fenletor.gobot_temi.model.UsherLocationResponse
import com.fenletor.gobot_temi.other.BluetoothOnOff
import com.fenletor.gobot_temi.other.DataHelper
import com.fenletor.gobot_temi.other.Device
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MQTTManager {
    companion object {
        /**
         * Lazily built single instance; building it runs init, so the EventBus registration
         * happens on the first access of shared.
         */
        val shared: MQTTManager by lazy { MQTTManager() }
        /**
         * All topic properties are getters recomputed on each read from Device.androidId, so they
         * follow the current id; incoming commands live under cmd/temi/<id>, outgoing data under
         * dt/temi/<id>.
         */
        private val subTopic
            get() = "cmd/temi/${Device.androidId}"
        private val pubTopic
            get() = "dt/temi/${Device.androidId}"
        /**
         * The backslash escapes the dollar so the topic starts with a literal $CONNECTED instead
         * of a string template; a message on it triggers the status snapshot in onMessageEvent.
         */
        private val queryConnection
            get() = "\$CONNECTED/${Device.androidId}"
        private val showTableTopic get() = "$subTopic/show-table"
        private val deliverFoodTopic get() = "$subTopic/deliver-food"
        private val cancelTopic get() = "$subTopic/cancel"
        private val switchModeTopic get() = "$subTopic/switch-mode"
        private val chargeTopic get() = "$subTopic/charge"
        private val wakeUpTopic get() = "$subTopic/wake-up"
        private val promoterTopic get() = "$subTopic/start-promotion"
        private val patrollerTopic get() = "$subTopic/start-patrol"
        /**
         * Fixed topic for the general bluetooth switch, parsed as BluetoothResponse; per-button
         * command topics come from DataHelper instead.
         */
        private val bluetoothTopic get() = "$subTopic/bluetooth/switch"

        //  cmd/temi/{androidID}/bluetooth/{bluetoothDeviceCode}/switch
        val bluetoothCommandTopic get() = "$subTopic/bluetooth/$bluetoothDeviceCode/switch"
        private val restartTopic get() = "$subTopic/restart-app"
        private val rebootTopic get() = "$subTopic/reboot-device"
        /**
         * Target of the last-will and of every CONNECTED or DISCONNECTED value this class
         * publishes.
         */
        private val temiConnectTopic get() = "$pubTopic/connected"

        val stateTopic get() = "$pubTopic/state"
        val modeTopic get() = "$pubTopic/mode"
        val batteryTopic get() = "$pubTopic/battery"
        /**
         * Acknowledgement topic: handlers publish the actionId of a parsed command here before
         * forwarding it.
         */
        private val receivedTopic get() = "$pubTopic/received"

        //  dt/temi/{androidID}/bluetooth/switched
        val bluetoothSwitchedTopic get() = "$pubTopic/bluetooth/switched"

        //  dt/temi/{androidID}/bluetooth/overheating
        val bluetoothOverheatingTopic get() = "$pubTopic/bluetooth/overheating"

        //  dt/temi/{androidID}/bluetooth/tripped
        val bluetoothTrippedTopic get() = "$pubTopic/bluetooth/tripped"

        //  dt/temi/{androidID}/bluetooth/charging
        val bluetoothChargingTopic get() = "$pubTopic/bluetooth/charging"
        //  dt/temi/{androidID}/bluetooth/{bluetoothDeviceCode}/status
        val bluetoothStatusTopic get() = "$pubTopic/bluetooth/$bluetoothDeviceCode/status"

        /**
         * Returns the literal placeholder text {bluetoothDeviceCode}, so bluetoothCommandTopic and
         * bluetoothStatusTopic read as templates such as
         * dt/temi/<id>/bluetooth/{bluetoothDeviceCode}/status until a caller substitutes a real
         * code.
         */
        val bluetoothDeviceCode get() = "{bluetoothDeviceCode}"
    }

    /**
     * Written only by onConnectionStatusEvent; isConnected exposes it read-only and stays false
     * until the first ConnectionStatus event.
     */
    private var _isConnected = false
    val isConnected get() = _isConnected

    /**
     * The value strings are the payloads published on the connected topic, so subscribers see 0
     * for disconnected and 2 for connected.
     */
    enum class ConnectState(val value: String) {
        DISCONNECTED("0"),
        CONNECTING("1"),
        CONNECTED("2")
    }

    /**
     * Each value string is the payload that publishCurrentState sends on the state topic.
     */
    enum class RobotState(val value: String) {
        READY("0"),
        WORKING("1"),
        INITIALING("2"),
        CANCELING("3"),
        HOMING("4"),
        CHARGING("5")
    }

    init {
        EventBus.getDefault().register(this)
    }

    /**
     * Must run before any command can arrive; subscriptions are fixed at connect time, so
     * bluetooth buttons added to DataHelper afterwards get no topic until this runs again.
     */
    fun startService() {
        val brokerUrl = GoBotTemi.getPreferenceAsString(
            R.string.pref_mqttBrokerIP_key,
            R.string.pref_mqttBrokerIP_def
        )
        val subTopics: ArrayList<String> = arrayListOf(
            showTableTopic,
            deliverFoodTopic,
            cancelTopic,
            queryConnection,
            switchModeTopic,
            chargeTopic,
            wakeUpTopic,
            promoterTopic,
            patrollerTopic,
            bluetoothTopic,
            restartTopic
        )
        // Appends each button's command topic after the eleven fixed ones, so the else branch of
        // onMessageEvent can match them.
        DataHelper.bluetoothDeviceButtons.forEach {
            subTopics.add(it.commandTopic)
        }

        // One QoS entry per topic, all 1, paired with subTopics by index; the array size must
        // match the topic count.
        val qos = IntArray(subTopics.size)
        for (index in qos.indices) {
            qos[index] = 1
        }

        // Connects with Device.androidId as client id and a will that makes the broker publish
        // DISCONNECTED (QoS 1, not retained) on the connected topic if the link drops without a
        // clean disconnect.
        PaperCupPhoneAdapter.connect(
            GoBotTemi.appContext,
            brokerUrl,
            Device.androidId,
            true,
            true,
            15,
            15,
            null,
            PaperCupPhone.Launcher.Will(
                temiConnectTopic,
                ConnectState.DISCONNECTED.value,
                1,
                false
            ),
            subTopics.toTypedArray(),
            qos
        )
    }

    /**
     * The explicit DISCONNECTED publish comes first because a clean MQTT disconnect does not
     * trigger the will, so without it subscribers would keep the last CONNECTED value.
     */
    fun endService() {
        publishMessageToBroker(temiConnectTopic, ConnectState.DISCONNECTED.value)
        PaperCupPhoneAdapter.disconnect(GoBotTemi.appContext)
    }

    /**
     * Posts a PublishMessage event at QoS 1, not retained, instead of calling the client; sending
     * relies on a bus subscriber handling that event, and nothing here checks isConnected.
     */
    fun publishMessageToBroker(topic: String, message: String) {
        val publishMessage =
            PaperCupPhone.Event.Topic.PublishMessage(topic, message, qos = 1, retained = false)
        EventBus.getDefault().post(publishMessage)
    }

    /**
     * Updates Device.currentRobotState before publishing, so the next status snapshot repeats this
     * state.
     */
    fun publishCurrentState(robotState: RobotState) {
        Device.currentRobotState = robotState
        publishMessageToBroker(stateTopic, robotState.value)
    }

    /**
     * Dispatches by exact topic string; each JSON handler logs and swallows JsonSyntaxException,
     * and a null Gson result, as for an empty payload, makes ?.let skip both the acknowledgement
     * and the event.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onMessageEvent(event: PaperCupPhone.Event.IncomingMessage) {
        Logger.d("IncomingMessage - ${event.message}")

        when (event.topic) {
            showTableTopic -> {
                try {
                    Gson().fromJson<UsherLocationResponse>(
                        event.message,
                        object : TypeToken<UsherLocationResponse>() {}.type
                    )?.let {
                        // Acknowledge first, then forward the parsed location to subscribers.
                        publishMessageToBroker(receivedTopic, it.actionId)
                        EventBus.getDefault()
                            .post(Event.UsherHaveBeenUpdated(usherLocationResponse = it))
                    }
                } catch (e: JsonSyntaxException) {
                    Logger.e(e, "Incoming invalid message: ${event.message}")
                }
            }

            // Unlike the other command handlers, this one posts its event without publishing an
            // acknowledgement on the received topic.
            deliverFoodTopic -> {
                try {
                    Gson().fromJson<DeliverFoodResponse>(
                        event.message,
                        object : TypeToken<DeliverFoodResponse>() {}.type
                    )?.let {
                        EventBus.getDefault()
                            .post(Event.FoodDeliverHaveBeenUpdated(deliverFoodResponse = it))
                    }
                } catch (e: JsonSyntaxException) {
                    Logger.e(e, "Incoming invalid message: ${event.message}")
                }
            }

            cancelTopic -> {
                try {
                    Gson().fromJson<ActionResponse>(
                        event.message,
                        object : TypeToken<ActionResponse>() {}.type
                    )?.let {
                        publishMessageToBroker(receivedTopic, it.actionId)
                        EventBus.getDefault().post(Event.CancelTask(actionResponse = it))
                    }
                } catch (e: JsonSyntaxException) {
                    Logger.e(e, "Incoming invalid message: ${event.message}")
                }
            }

            // Ignores the payload and republishes the same snapshot as onConnectionStatusEvent:
            // CONNECTED, the stored working mode (empty string if unset), current state, battery,
            // then bluetooth flags.
            queryConnection -> {
                publishMessageToBroker(temiConnectTopic, ConnectState.CONNECTED.value)
                val mode = GoBotTemi.getPreferenceAsString(R.string.pref_working_mode_key, "")
                publishMessageToBroker(modeTopic, mode)
                publishCurrentState(Device.currentRobotState)
                publishMessageToBroker(batteryTopic, Device.currentBattery.toString())
                // Overheating and tripped are published as OFF only when the flag is false; when a
                // flag is true nothing is sent for it here.
                if (!Device.isOverHeat) {
                    publishMessageToBroker(
                        bluetoothOverheatingTopic,
                        BluetoothOnOff.OFF.value
                    )
                }
                if (!Device.isTrip) {
                    publishMessageToBroker(bluetoothTrippedTopic, BluetoothOnOff.OFF.value)
                }
            }

            switchModeTopic -> {
                try {
                    Gson().fromJson<SwitchModeResponse>(
                        event.message,
                        object : TypeToken<SwitchModeResponse>() {}.type
                    )?.let {
                        publishMessageToBroker(receivedTopic, it.actionId)
                        EventBus.getDefault().post(Event.SwitchModeTask(switchModeResponse = it))
                    }
                } catch (e: JsonSyntaxException) {
                    Logger.e(e, "Incoming invalid message: ${event.message}")
                }
            }

            chargeTopic -> {
                try {
                    Gson().fromJson<CommonResponse>(
                        event.message,
                        object : TypeToken<CommonResponse>() {}.type
                    )?.let {
                        publishMessageToBroker(receivedTopic, it.actionId)
                        // The parsed body supplies only the actionId; the posted event always
                        // carries isCharging = true.
                        EventBus.getDefault().post(Event.ChargeTask(isCharging = true))
                    }
                } catch (e: JsonSyntaxException) {
                    Logger.e(e, "Incoming invalid message: ${event.message}")
                }
            }

            wakeUpTopic -> {
                try {
                    Gson().fromJson<ActionResponse>(
                        event.message,
                        object : TypeToken<ActionResponse>() {}.type
                    )?.let {
                        publishMessageToBroker(receivedTopic, it.actionId)
                        EventBus.getDefault().post(Event.WakeUpTask(actionResponse = it))
                    }
                } catch (e: JsonSyntaxException) {
                    Logger.e(e, "Incoming invalid message: ${event.message}")
                }
            }

            promoterTopic -> {
                try {
                    Gson().fromJson<PromotionResponse>(
                        event.message,
                        object : TypeToken<PromotionResponse>() {}.type
                    )?.let {
                        publishMessageToBroker(receivedTopic, it.actionId)
                        EventBus.getDefault().post(Event.PromotionTask(response = it))
                    }
                } catch (e: JsonSyntaxException) {
                    Logger.e(e, "Incoming invalid message: ${event.message}")
                }
            }

            patrollerTopic -> {
                try {
                    Gson().fromJson<PatrollerResponse>(
                        event.message,
                        object : TypeToken<PatrollerResponse>() {}.type
                    )?.let {
                        publishMessageToBroker(receivedTopic, it.actionId)
                        EventBus.getDefault().post(Event.PatrollerTask(response = it))
                    }
                } catch (e: JsonSyntaxException) {
                    Logger.e(e, "Incoming invalid message: ${event.message}")
                }
            }

            bluetoothTopic -> {
                try {
                    Gson().fromJson<BluetoothResponse>(
                        event.message,
                        object : TypeToken<BluetoothResponse>() {}.type
                    )?.let {
                        publishMessageToBroker(receivedTopic, it.actionId)
                        // Only the mode field is forwarded, not the whole response.
                        EventBus.getDefault().post(Event.BluetoothSwitchTask(mode = it.mode))
                    }
                } catch (e: JsonSyntaxException) {
                    Logger.e(e, "Incoming invalid message: ${event.message}")
                }
            }

            restartTopic -> {
                try {
                    Gson().fromJson<CommonResponse>(
                        event.message,
                        object : TypeToken<CommonResponse>() {}.type
                    )?.let {
                        // Acknowledges and announces DISCONNECTED itself, then waits 2000 ms
                        // before GoBotTemi.restart(), giving the two posted messages time to be
                        // handled.
                        publishMessageToBroker(receivedTopic, it.actionId)
                        publishMessageToBroker(
                            temiConnectTopic,
                            ConnectState.DISCONNECTED.value
                        )
                        Thread.sleep(2000)
                        GoBotTemi.restart()
                    }
                } catch (e: JsonSyntaxException) {
                    Logger.e(e, "Incoming invalid message: ${event.message}")
                }
            }

            else -> {
                // Only the first button whose command topic matches is handled
                DataHelper.bluetoothDeviceButtons.forEachIndexed { index: Int, value: BluetoothDeviceButton ->
                    if (event.topic == value.commandTopic) {
                        try {
                            // isOn is cleared before parsing, so it becomes null even when the
                            // payload is invalid or empty.
                            DataHelper.bluetoothDeviceButtons[index].isOn = null
                            Gson().fromJson<BluetoothCommandResponse>(
                                event.message,
                                object : TypeToken<BluetoothCommandResponse>() {}.type
                            )?.let {
                                publishMessageToBroker(receivedTopic, it.actionId)
                                EventBus.getDefault()
                                    .post(Event.BluetoothCommandTask(command = it.command))
                            }
                        } catch (e: JsonSyntaxException) {
                            Logger.e(e, "Incoming invalid message: ${event.message}")
                        }

                        // Non-local return out of onMessageEvent from the inline forEachIndexed
                        // lambda, so later buttons are not checked and the warning below is
                        // skipped.
                        return
                    }
                }
                // Reached only when no button command topic equals the incoming topic.
                Logger.w("Not Yet Supported\n${event.message}")
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onConnectionStatusEvent(event: PaperCupPhone.Event.ConnectionStatus) {
        // Stored before the event is posted so subscribers reading isConnected see the new value.
        _isConnected = event.isConnected
        EventBus.getDefault()
            .post(Event.ConnectionStatus(isConnected = _isConnected))
        // On each connect the status snapshot is published; on disconnect only the
        // ConnectionStatus event is posted.
        if (event.isConnected) {
            publishMessageToBroker(temiConnectTopic, ConnectState.CONNECTED.value)
            val mode = GoBotTemi.getPreferenceAsString(R.string.pref_working_mode_key, "")
            publishMessageToBroker(modeTopic, mode)
            publishCurrentState(Device.currentRobotState)
            publishMessageToBroker(batteryTopic, Device.currentBattery.toString())
            if (!Device.isOverHeat) {
                publishMessageToBroker(
                    bluetoothOverheatingTopic,
                    BluetoothOnOff.OFF.value
                )
            }
            if (!Device.isTrip) {
                publishMessageToBroker(
                    bluetoothTrippedTopic,
                    BluetoothOnOff.OFF.value
                )
            }
        }
    }

    /**
     * Events this class posts to EventBus for the rest of the app; subscribers select them by
     * subclass type.
     */
    sealed class Event {
        data class ConnectionStatus(val isConnected: Boolean) : Event()
        data class UsherHaveBeenUpdated(
            val usherLocationResponse: UsherLocationResponse
        ) : Event()

        data class CancelTask(val actionResponse: ActionResponse) : Event()
        data class FoodDeliverHaveBeenUpdated(
            val deliverFoodResponse: DeliverFoodResponse
        ) : Event()

        data class SwitchModeTask(val switchModeResponse: SwitchModeResponse) : Event()
        data class ChargeTask(val isCharging: Boolean) : Event()
        data class WakeUpTask(val actionResponse: ActionResponse) : Event()
        data class PromotionTask(val response: PromotionResponse) : Event()
        data class PatrollerTask(val response: PatrollerResponse) : Event()
        data class BluetoothDebugTask(val value: String) : Event()
        data class BluetoothSwitchTask(val mode: Int) : Event()
        data class BluetoothCommandTask(val command: String) : Event()
    }
}
