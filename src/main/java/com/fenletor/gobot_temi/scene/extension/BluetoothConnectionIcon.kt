/*
 * A status view that swaps one ImageView between two Bluetooth drawables. Each constructor
 * inflates the layout into this view, wraps the view in a WeakReference for a private
 * BroadcastReceiver, and then paints the starting icon. startMonitoring registers that receiver
 * for ACL connect and disconnect broadcasts. The receiver routes each broadcast to connection(),
 * which callers may also use directly. stopMonitoring must follow a matching startMonitoring,
 * because unregistering a receiver that is not registered throws IllegalArgumentException.
 */
package com.fenletor.gobot_temi.scene.extension

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.fenletor.gobot_temi.R
import com.fenletor.gobot_temi.other.Device
import java.lang.ref.WeakReference

/**
 * Shows Bluetooth status. The first state comes from Device.isBluetoothConnected at
 * construction. Later changes arrive only between startMonitoring and stopMonitoring.
 */
class BluetoothConnectionIcon : RelativeLayout {

    private val mBluetoothConnectionChangeReceiver: BluetoothConnectionChangeReceiver

    /**
     * Both drawables load during property initialization, which runs before each constructor body,
     * so connection() can already use them inside the constructors.
     */
    private val connectionSucceededIcon = ContextCompat.getDrawable(context, R.drawable.ico_bluetooth)
    private val connectionFailedIcon = ContextCompat.getDrawable(context, R.drawable.ico_bluetooth_unavailable)

    constructor(context: Context) : super(context) {
        LayoutInflater
            .from(context)
            .inflate(R.layout.viewgroup_bluetooth_connection_status, this, true)

        // The receiver holds this view weakly, so registration alone does not keep the view
        // reachable.
        mBluetoothConnectionChangeReceiver = BluetoothConnectionChangeReceiver(WeakReference(this))

        connection(Device.isBluetoothConnected)
    }

    constructor(context: Context, attrSet: AttributeSet) : super(context, attrSet) {
        LayoutInflater
            .from(context)
            .inflate(R.layout.viewgroup_bluetooth_connection_status, this, true)

        mBluetoothConnectionChangeReceiver = BluetoothConnectionChangeReceiver(WeakReference(this))

        connection(Device.isBluetoothConnected)
    }

    constructor(context: Context, attrSet: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrSet,
        defStyleAttr
    ) {
        LayoutInflater
            .from(context)
            .inflate(R.layout.viewgroup_bluetooth_connection_status, this, true)

        mBluetoothConnectionChangeReceiver = BluetoothConnectionChangeReceiver(WeakReference(this))

        connection(Device.isBluetoothConnected)

    }

    fun startMonitoring() {
        val filter: IntentFilter = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
            addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        }
        // The receiver is registered on the view's own context and stays there until
        // stopMonitoring removes it.
        context.registerReceiver(mBluetoothConnectionChangeReceiver, filter)
    }

    fun stopMonitoring() {
        context.unregisterReceiver(mBluetoothConnectionChangeReceiver)
    }

    /**
     * Picks one of the two preloaded drawables: true shows the connected icon and false the
     * unavailable one. The ImageView is looked up on every call, which works because the layout
     * was inflated into this view.
     */
    fun connection(succeeded: Boolean) {
        val icon = if (succeeded) connectionSucceededIcon else connectionFailedIcon
        findViewById<ImageView>(R.id.imageView_bluetooth_connection_status).setImageDrawable(icon)
    }

    private class BluetoothConnectionChangeReceiver(
        val weakReference: WeakReference<BluetoothConnectionIcon>
    ) : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A null intent carries no action, so it is ignored.
            if (intent == null) return

            // Once the view has been collected, broadcasts are dropped without touching any UI.
            val icon = weakReference.get() ?: return

            // Only the two ACL actions change the icon; any other action falls through the when
            // and does nothing.
            when (intent.action) {
                BluetoothDevice.ACTION_ACL_CONNECTED -> icon.connection(true)
                BluetoothDevice.ACTION_ACL_DISCONNECTED -> icon.connection(false)
            }
        }
    }

}
