/*
 * Checks the three connection icons and the toolbar of the usher screen. It starts in usher mode
 * and waits for the server icon. It then fakes a Wi-Fi network with a signal level through
 * Robolectric's shadows and broadcasts a signal change and a Bluetooth link. After each change one
 * host step runs the main looper so the receivers run before the icons are checked. Last, a long
 * press opens the toolbar, and after fifteen seconds of looper time the toolbar must be hidden and
 * faded.
 */
package com.fenletor.gobot_temi

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.fenletor.gobot_temi.scene.usher.UsherActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWifiInfo

class StatusIconsTest : AppTest() {
    /**
     * Compares resource ids, not Drawable objects: Robolectric's shadow records which drawable
     * resource the ImageView's current drawable was made from.
     */
    private fun UsherActivity.icon(id: Int) = shadowOf(findViewById<ImageView>(id).drawable).createdFromResId

    @Test
    fun statusIconsAndToolbar() {
        val usher = startIn<UsherActivity>("usher")
        await("the server icon shows the broker link") { usher.icon(R.id.imageView_server_connection_status) == R.drawable.ico_server }

        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The shadow connectivity manager gives back the capabilities registered for a network, so
        // the active network is given Wi-Fi as its transport.
        val wifi = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
        // The connection info is the shadow WifiManager's, with an RSSI of -50. The broadcast that
        // follows makes the app read it, and the test expects ico_wifi_4 from it.
        shadowOf(app.getSystemService(Context.WIFI_SERVICE) as WifiManager).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setRssi(-50) })
        app.sendBroadcast(Intent(WifiManager.RSSI_CHANGED_ACTION))
        // The broadcast is only delivered when the main looper runs, and host.step idles the
        // looper for 20 ms by default, so the receiver has run before the assert.
        host.step()
        assertEquals(R.drawable.ico_wifi_4, usher.icon(R.id.imageView_network_connection_status))

        // Before any link broadcast the Bluetooth icon is expected to show unavailable.
        assertEquals(R.drawable.ico_bluetooth_unavailable, usher.icon(R.id.imageView_bluetooth_connection_status))
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_CONNECTED))
        host.step()
        assertEquals(R.drawable.ico_bluetooth, usher.icon(R.id.imageView_bluetooth_connection_status))

        val toolbar = usher.findViewById<View>(R.id.viewGroup_usher_toolbar)
        assertEquals(View.INVISIBLE, toolbar.visibility)
        longPress(usher.findViewById(R.id.view_usher_toolbar_button))
        assertEquals(View.VISIBLE, toolbar.visibility)
        assertEquals("80%", usher.findViewById<TextView>(R.id.textView_toolbar_battery).text.toString())
        assertEquals(R.drawable.ico_battery_3, usher.icon(R.id.imageView_toolbar_battery))
        // One step of 15 000 ms idles the looper for that span of scheduled time in one turn, so
        // the toolbar's timed hiding runs without a real wait.
        host.step(15_000)
        assertEquals(View.INVISIBLE, toolbar.visibility)
        assertEquals(0f, toolbar.alpha)
    }
}
