/*
 * Opens a Bluetooth RFCOMM connection to a device over the Serial Port Profile and reports
 * connection, incoming data and errors to a SerialListener. connect only stores the context,
 * listener and device, then hands this object to a single-thread executor whose run() connects and
 * then loops reading the input stream. The connected flag and the socket field are shared between
 * the caller's thread and that worker thread. write sends on the caller's thread and works only
 * after run has marked the connection open.
 */
package com.fenletor.gobot_temi.bluetooth

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import com.orhanobut.logger.Logger
import java.io.IOException
import java.util.Arrays
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

@Suppress("unused")
class SerialSocket : Runnable {

    @Throws(IOException::class)
    fun connect(context: Context, listener: SerialListener, device: BluetoothDevice) {
        // The socket field is set before the blocking socket connect, so a second call is also
        // refused while an earlier connection attempt is still in progress.
        if (connected || socket != null) throw IOException("Bluetooth already connected")
        this.context = context
        this.listener = listener
        this.device = device
        // The method returns before the connection exists, and the outcome arrives only through
        // the listener callbacks.
        executors!!.submit(this) // connect and starts this.run()
    }

    fun disconnect() {
        Logger.i("BluetoothService Bluetooth disconnect")
        // The listener is cleared before the socket is closed, so the read error that the close
        // causes in run is not reported.
        listener = null // ignore remaining data and errors
        connected = false
        if (socket != null) {
            try {
                // Closing the socket makes the blocked read in run throw, which ends the read
                // loop.
                socket!!.close()
            } catch (ignored: Exception) {
            }
            socket = null
        }
    }

    fun shutdownExecutors() {
        executors!!.shutdown()
        executors = null
    }

    @Throws(IOException::class)
    fun write(data: ByteArray) {
        if (!connected) throw IOException("Send failed: Bluetooth not connected")
        socket!!.getOutputStream().write(data)
    }

    override fun run() { // connect & read
        Logger.i("BluetoothService Bluetooth connecting")
        try {
            socket = device!!.createRfcommSocketToServiceRecord(BLUETOOTH_SPP)
            socket!!.connect()
            if (listener != null) {
                connected = true
                listener!!.onSerialConnect()
            }
        } catch (e: Exception) {
            if (listener != null) listener!!.onSerialConnectError(e)
            // If socket creation itself threw, socket is still null and the !! fails inside this
            // ignored catch.
            try { socket!!.close() } catch (ignored: Exception) {}
            socket = null
            return
        }

        connected = true
        try {
            val buffer = ByteArray(1024)
            var len: Int
            while (true) {
                len = socket!!.getInputStream().read(buffer)
                // Only the bytes actually read are copied, so a 5-byte read gives a 5-byte array,
                // and the shared 1024-byte buffer can be reused on the next read.
                val data = Arrays.copyOf(buffer, len)
                if (listener != null) listener!!.onSerialRead(data)
            }
        } catch (e: Exception) {
            // The read loop ends only through an exception, including the one caused by disconnect
            // closing the socket.
            connected = false;
            if (listener != null) listener!!.onSerialIoError(e)
            try { socket!!.close() } catch (ignored: Exception) {}
            socket = null
        }
    }

    /**
     * Serial Listener
     */
    interface SerialListener {
        fun onSerialConnect()
        fun onSerialConnectError(e: Exception)
        fun onSerialRead(data: ByteArray)
        fun onSerialIoError(e: Exception)
    }

    private var connected = false
    private var executors: ExecutorService? = Executors.newSingleThreadExecutor()
    private var listener : SerialListener? = null
    private var context: Context? = null
    private var device: BluetoothDevice? = null
    private var socket: BluetoothSocket? = null

    companion object {
        private val BLUETOOTH_SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
