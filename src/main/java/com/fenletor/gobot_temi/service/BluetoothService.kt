/*
 * Runs an Android service that links the temi robot to a paired classic Bluetooth serial device
 * and relays its state over MQTT and EventBus. onCreate registers for EventBus, collects the
 * bonded devices, adds a battery listener and starts a background HandlerThread, which must exist
 * before onStartCommand posts a connect to it. SerialSocket callbacks move the connected state:
 * onSerialConnect marks it True, sends a handshake and publishes ON, while any connect or I/O
 * error calls disconnect, which publishes OFF. Incoming lines update Device flags, publish MQTT
 * status or post StopTask events, and MQTT events arriving through EventBus trigger connect,
 * disconnect or send.
 */
package com.fenletor.gobot_temi.service

import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Process
import com.orhanobut.logger.Logger
import com.robotemi.sdk.BatteryData
import com.robotemi.sdk.Robot
import com.robotemi.sdk.listeners.OnBatteryStatusChangedListener
import com.fenletor.gobot_temi.GoBotTemi
import com.fenletor.gobot_temi.R
import com.fenletor.gobot_temi.bluetooth.SerialSocket
import com.fenletor.gobot_temi.model.BluetoothDeviceButton
import com.fenletor.gobot_temi.mqtt.MQTTManager
import com.fenletor.gobot_temi.other.BluetoothOnOff
import com.fenletor.gobot_temi.other.BluetoothStatus
import com.fenletor.gobot_temi.other.DataHelper
import com.fenletor.gobot_temi.other.Device
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class BluetoothService : Service(), SerialSocket.SerialListener, OnBatteryStatusChangedListener {

    companion object {
        /**
         * Intent extra key under which onStartCommand expects the device name or hardware address.
         */
        const val name = "BluetoothInfo"
    }

    sealed class Event {
        /**
         * Posted when TRIP (isStop true) or SAFE (isStop false) is received, and only when the
         * trip flag actually changes.
         */
        data class StopTask(val isStop: Boolean) : Event()
    }

    private var bluetoothAdapter: BluetoothAdapter? = null
    private val robot: Robot = Robot.getInstance()

    private val deviceList: ArrayList<BluetoothDevice> = arrayListOf()
    private var socket : SerialSocket? = null
    /**
     * send writes only in True; Pending is set just before the socket connect, so onDestroy still
     * disconnects a half-open attempt.
     */
    private var connected = Connected.False
    /**
     * Set last in onDestroy; afterwards connect returns early and disconnect skips the preference
     * and MQTT update.
     */
    private var isDestroyed = false
    /**
     * Matched against bonded device names; if none match, connect treats it as a hardware address.
     */
    var bluetoothInfo: String = ""

    // Threading
    private lateinit var mBackgroundThread: HandlerThread
    /**
     * connect is posted here so the socket connect runs off the main thread; onDestroy drops
     * pending posts and quits the thread.
     */
    private lateinit var mBackgroundHandler: Handler

    /*
     * Lifecycle
     */
    override fun onCreate() {
        super.onCreate()
        EventBus.getDefault().register(this)
        Logger.d("BluetoothService onCreate")

        // getDefaultAdapter returns null without Bluetooth hardware; the device list then stays
        // empty and connect fails into onSerialConnectError.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        socket = SerialSocket()

        // Runs only once here, so devices bonded later are not seen until the service is
        // recreated.
        refreshBluetoothDevices()

        robot.addOnBatteryStatusChangedListener(this)

        mBackgroundThread =
            HandlerThread("BluetoothService-BackgroundThread", Process.THREAD_PRIORITY_BACKGROUND)
        mBackgroundThread.start()
        mBackgroundHandler = Handler(mBackgroundThread.looper)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Logger.d("BluetoothService onStartCommand")
        // A missing or non-String extra throws, so onStartCommand fails instead of starting with
        // an empty target.
        bluetoothInfo = intent?.getSerializableExtra(name) as? String ?: throw NoSuchElementException()
        // onSerialConnect sets this preference true and a publishing disconnect sets it false, so
        // auto-connect follows the last known switch state.
        if (GoBotTemi.getPreferenceAsBoolean(R.string.pref_bluetooth_service_key,R.bool.pref_bluetooth_service_def)){
            mBackgroundHandler.post {
                Logger.i("BluetoothService connect")
                connect()
            }
        }

        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Pending connect posts are removed and the thread stopped before teardown, so a queued
        // connect does not run against the socket nulled below.
        mBackgroundHandler.removeCallbacksAndMessages(null)
        mBackgroundThread.quit()
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        Logger.d("BluetoothService onDestroy")
        robot.removeOnBatteryStatusChangedListener(this)
        // publish = false keeps the preference and sends no OFF message, so a later start can
        // still auto-connect.
        if (connected != Connected.False) disconnect(publish = false)
        Device.isOverHeat = false
        Device.isTrip = false
        socket?.shutdownExecutors()
        socket = null
        isDestroyed = true
    }

    /**
     * BindService not needed for this implementation
     */
    override fun onBind(intent: Intent): IBinder? = null

    /*
     * SDK Callback
     */

    /**
     * To listen to Battery status changes.
     */
    override fun onBatteryStatusChanged(batteryData: BatteryData?) {
        checkBatteryStatus(batteryData)
    }

    /**
     * Only charging sends anything, and send is a no-op unless connected.
     */
    private fun checkBatteryStatus(batteryData: BatteryData?) {
        if (batteryData?.isCharging == true) {
            send(BluetoothStatus.CHARGING.outputValue)
        }
    }

    /*
     * Bluetooth
     */

    private enum class Connected { False, Pending, True }

    private fun refreshBluetoothDevices() {
        deviceList.clear()
        bluetoothAdapter?.bondedDevices?.forEach {
            // Only LE-only devices are excluded; classic, dual and unknown types are kept, while
            // every bonded name is logged.
            if (it.type != BluetoothDevice.DEVICE_TYPE_LE) deviceList.add(it)
            Logger.i(it.name)
        }
    }

    private fun connect() {
        // If several bonded devices share the name, the first one wins.
        val device = deviceList.firstOrNull { it.name == this@BluetoothService.bluetoothInfo }
        Logger.i("BluetoothService device ${device?.name} ")
        if (isDestroyed) return
        try {
            // An invalid address or a null adapter throws here; the catch routes it to
            // onSerialConnectError, which disconnects and clears the preference.
            val remoteDevice =
                device?.let { bluetoothAdapter!!.getRemoteDevice(it.address) } ?: bluetoothAdapter!!.getRemoteDevice(
                    bluetoothInfo
                )
            connected = Connected.Pending
            socket!!.connect(GoBotTemi.appContext, this@BluetoothService, remoteDevice)
        } catch (e: Exception){
            onSerialConnectError(e)
        }
    }

    private fun disconnect(publish: Boolean = true) {
        connected = Connected.False
        Device.isBluetoothConnected = false
        socket?.disconnect()
        // After destroy, only the local state and socket are reset.
        if (isDestroyed) return
        if (publish) {
            GoBotTemi.setPreferenceAsBoolean(R.string.pref_bluetooth_service_key, false)
            MQTTManager.shared.publishMessageToBroker(
                MQTTManager.bluetoothSwitchedTopic,
                BluetoothOnOff.OFF.value
            )
        }
    }

    private fun send(str: String) {
        if (connected != Connected.True) {
            Logger.i("Bluetooth not connected")
            return
        }
        try {
            Logger.i("BluetoothService Send: $str")
            // Appends CRLF, so "<CONNECTED>" goes out as 13 bytes.
            val data = str + "\r\n"
            socket!!.write(data.toByteArray())
        } catch (e: Exception) {
            Logger.i("BluetoothService Send: ${e.message}")
            // A failed write is treated as a lost connection.
            onSerialIoError(e)
        }
    }

    private fun receive(data: ByteArray) {
        // Only one leading and one trailing "\n" are removed, so "\nHOT\n" becomes "HOT", but
        // carriage returns stay and the whole chunk must equal a status value exactly.
        val input = String(data).removePrefix("\n").removeSuffix("\n")

        when (input) {
            BluetoothStatus.NORMAL_TEMPERATURE.inputValue -> {
                // Edge-triggered: a repeated HOT or NORMAL_TEMPERATURE publishes nothing.
                if (Device.isOverHeat) {
                    Logger.i("BluetoothService Receive: NORMAL TEMPERATURE")
                    Device.isOverHeat = false
                    MQTTManager.shared.publishMessageToBroker(MQTTManager.bluetoothOverheatingTopic, BluetoothOnOff.OFF.value)
                }
            }
            BluetoothStatus.HOT.inputValue -> {
                if (!Device.isOverHeat) {
                    Logger.w("BluetoothService Receive: HOT")
                    Device.isOverHeat = true
                    MQTTManager.shared.publishMessageToBroker(MQTTManager.bluetoothOverheatingTopic, BluetoothOnOff.ON.value)
                }
            }
            BluetoothStatus.SAFE.inputValue -> {
                // Like temperature, only a change of the trip flag posts StopTask, so repeated
                // TRIP lines do not stop tasks again.
                if (Device.isTrip) {
                    Logger.i("BluetoothService Receive: SAFE")
                    Device.isTrip = false
                    EventBus.getDefault().post(Event.StopTask(isStop = false))
                }
            }
            BluetoothStatus.TRIP.inputValue -> {
                if (!Device.isTrip) {
                    Logger.w("BluetoothService Receive: TRIP")
                    Device.isTrip = true
                    EventBus.getDefault().post(Event.StopTask(isStop = true))
                }
            }
            BluetoothStatus.CHARGING.inputValue -> {
                Logger.i("BluetoothService Receive: Charging")
            }
            else -> {
                // Voltage flags are updated, then the input still falls through to the button scan
                // below.
                when (input) {
                    BluetoothStatus.ON_5V.inputValue -> {
                        Device.ON_5v = true
                    }
                    BluetoothStatus.ON_12V.inputValue -> {
                        Device.ON_12v = true
                    }
                    BluetoothStatus.OFF_5V.inputValue -> {
                        Device.ON_5v = false
                    }

                    BluetoothStatus.OFF_12V.inputValue -> {
                        Device.ON_12v = false
                    }
                }
                // The first button whose onData or offData equals the input handles it, and return
                // leaves receive. A null isOn counts as unknown, so the first report always
                // publishes.
                DataHelper.bluetoothDeviceButtons.forEachIndexed { index, bluetoothDeviceButton: BluetoothDeviceButton ->
                    if (input == bluetoothDeviceButton.onData) {
                        if (bluetoothDeviceButton.isOn == false || bluetoothDeviceButton.isOn == null) {
                            DataHelper.bluetoothDeviceButtons[index].isOn = true
                            MQTTManager.shared.publishMessageToBroker(bluetoothDeviceButton.statusTopic, bluetoothDeviceButton.onData)
                        }
                        return
                    }
                    if (input == bluetoothDeviceButton.offData) {
                        if (bluetoothDeviceButton.isOn == true || bluetoothDeviceButton.isOn == null) {
                            DataHelper.bluetoothDeviceButtons[index].isOn = false
                            MQTTManager.shared.publishMessageToBroker(bluetoothDeviceButton.statusTopic, bluetoothDeviceButton.offData)
                        }
                        return
                    }
                }
            }
        }

    }

    /*
     * SerialListener
     */
    override fun onSerialConnect() {
        Logger.i("BluetoothService Bluetooth connected")
        // Set to True before the battery check and handshake, since send drops anything while the
        // state is not True.
        connected = Connected.True
        Device.isBluetoothConnected = true
        checkBatteryStatus(robot.batteryData)
        send("<CONNECTED>")
        GoBotTemi.setPreferenceAsBoolean(R.string.pref_bluetooth_service_key, true)
        MQTTManager.shared.publishMessageToBroker(
            MQTTManager.bluetoothSwitchedTopic,
            BluetoothOnOff.ON.value
        )
    }

    override fun onSerialConnectError(e: Exception) {
        Logger.e("BluetoothService connection failed: ${e.message}")
        // This publishing disconnect clears the preference, so a failed connect also disables
        // auto-connect on the next start.
        disconnect()
    }

    override fun onSerialRead(data: ByteArray) {
        receive(data)
    }

    override fun onSerialIoError(e: Exception) {
        Logger.e("BluetoothService connection lost: ${e.message}")
        disconnect()
    }

    /*
     * EventBus
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onMessageEvent(event: MQTTManager.Event.BluetoothSwitchTask) {
        // Mode 1 connects on the background handler thread and mode 0 disconnects on the EventBus
        // thread; other values are ignored.
        when (event.mode) {
            1 -> {
                mBackgroundHandler.post {
                    connect()
                }
            }
            0 -> disconnect()
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onMessageEvent(event: MQTTManager.Event.BluetoothCommandTask) {
        // Forwarded unchanged; send appends CRLF and drops it when not connected.
        send(event.command)
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onMessageEvent(event: MQTTManager.Event.BluetoothDebugTask) {
        send(event.value)
    }

}
