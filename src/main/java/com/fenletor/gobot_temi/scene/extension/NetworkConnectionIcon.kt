/*
 * A view that shows a Wi-Fi signal icon in five levels, or hides it when the active network is not
 * Wi-Fi. The constructors inflate the layout and create a private receiver that holds this view
 * weakly. No state is set at construction, so the image shows whatever the layout defines until
 * the first broadcast. startMonitoring registers the receiver for several Wi-Fi and connectivity
 * broadcasts. Each broadcast makes the receiver reread the system state from scratch rather than
 * read the intent's extras.
 */
package com.fenletor.gobot_temi.scene.extension

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.orhanobut.logger.Logger
import com.fenletor.gobot_temi.R
import java.lang.ref.WeakReference

class NetworkConnectionIcon : RelativeLayout {

    /**
     * There is one drawable per signal level from 0 to 4, matching the five levels requested from
     * calculateSignalLevel in the receiver.
     */
    private val mWifiSignalLevelZeroIcon = ContextCompat.getDrawable(context, R.drawable.ico_wifi_0)
    private val mWifiSignalLevelOneIcon = ContextCompat.getDrawable(context, R.drawable.ico_wifi_1)
    private val mWifiSignalLevelTwoIcon = ContextCompat.getDrawable(context, R.drawable.ico_wifi_2)
    private val mWifiSignalLevelThreeIcon = ContextCompat.getDrawable(context, R.drawable.ico_wifi_3)
    private val mWifiSignalLevelFourIcon = ContextCompat.getDrawable(context, R.drawable.ico_wifi_4)

    private val mNetworkConnectionChangeReceiver: NetworkConnectionChangeReceiver

    constructor(context: Context) : super(context) {
        LayoutInflater
            .from(context)
            .inflate(R.layout.viewgroup_network_connection_status, this, true)

        // Held weakly, so a registered receiver alone does not keep this view reachable.
        mNetworkConnectionChangeReceiver = NetworkConnectionChangeReceiver(WeakReference(this))
    }

    constructor(context: Context, attrSet: AttributeSet) : super(context, attrSet) {
        LayoutInflater
            .from(context)
            .inflate(R.layout.viewgroup_network_connection_status, this, true)

        mNetworkConnectionChangeReceiver = NetworkConnectionChangeReceiver(WeakReference(this))
    }

    constructor(context: Context, attrSet: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrSet,
        defStyleAttr
    ) {
        LayoutInflater
            .from(context)
            .inflate(R.layout.viewgroup_network_connection_status, this, true)

        mNetworkConnectionChangeReceiver = NetworkConnectionChangeReceiver(WeakReference(this))
    }

    fun startMonitoring() {
        // Every one of these actions triggers the same full recheck in onReceive, so this list
        // only decides when the icon refreshes.
        val filter: IntentFilter = IntentFilter().apply {
            addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
            addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)
            addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
            addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
            addAction(WifiManager.RSSI_CHANGED_ACTION)
            addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        }
        context.registerReceiver(mNetworkConnectionChangeReceiver, filter)
    }

    fun stopMonitoring() {
        // Throws IllegalArgumentException if the receiver is not registered, so call this only
        // after startMonitoring.
        context.unregisterReceiver(mNetworkConnectionChangeReceiver)
    }

    private fun updateWifiSignalLevel(level: Int) {
        // Maps levels 0 to 4 onto the five drawables. Any other value throws, and onReceive
        // catches that and hides the icon.
        val icon = when (level) {
            0 -> mWifiSignalLevelZeroIcon
            1 -> mWifiSignalLevelOneIcon
            2 -> mWifiSignalLevelTwoIcon
            3 -> mWifiSignalLevelThreeIcon
            4 -> mWifiSignalLevelFourIcon
            else -> {
                throw IllegalArgumentException()
            }
        }
        findViewById<ImageView>(R.id.imageView_network_connection_status).setImageDrawable(icon)
    }

    /**
     * true shows the image; false sets it GONE, so it takes no space in the layout.
     */
    private fun show(status: Boolean) {
        findViewById<ImageView>(R.id.imageView_network_connection_status).visibility = if (status) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    private class NetworkConnectionChangeReceiver(
        val weakReference: WeakReference<NetworkConnectionIcon>
    ) : BroadcastReceiver() {
        @SuppressLint("MissingPermission")
        override fun onReceive(context: Context?, intent: Intent?) {
            // Without a context no system service can be read, so the broadcast is ignored.
            if (context == null) return

            val icon = weakReference.get() ?: return

            try {
                val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                var isConnected: Boolean = connectivityManager.allNetworks != null
                if (isConnected) {
                    val network = connectivityManager.activeNetwork
                    // With no active network the icon drops to level 0, and because isConnected
                    // stays true it remains visible.
                    if (network == null) {
                        icon.updateWifiSignalLevel(0)
                    } else {
                        val networkCapabilities = connectivityManager.getNetworkCapabilities(network)
                        // This is true only when the active network uses the Wi-Fi transport. A
                        // null capabilities result throws here and lands in the catch below.
                        isConnected = networkCapabilities!!.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        if (isConnected) {
                            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                            val connectionInfo = wifiManager.connectionInfo
                            // Asking for 5 levels yields a value from 0 to 4, the range
                            // updateWifiSignalLevel accepts; for example, a very weak signal lands
                            // at 0 and a strong one at 4.
                            icon.updateWifiSignalLevel(
                                WifiManager.calculateSignalLevel(
                                    connectionInfo.rssi,
                                    5
                                )
                            )
                        }
                    }
                }
                // The icon is visible for Wi-Fi, or for no active network at level 0. It is hidden
                // for any other transport, which leaves the last drawn level in place.
                icon.show(isConnected)
            } catch (throwable: Exception) {
                // Any exception while reading system state, including a SecurityException for a
                // missing permission or an out-of-range level, is logged and hides the icon.
                Logger.e(throwable, "throwable")
                icon.show(false)
            }
        }
    }

}
