/*
 * Holds process-wide robot state in a companion object: a read-only device ID, fixed thresholds
 * and defaults, and mutable flags that any caller may set.
 */
package com.fenletor.gobot_temi.other

import android.annotation.SuppressLint
import android.provider.Settings
import com.fenletor.gobot_temi.GoBotTemi
import com.fenletor.gobot_temi.mqtt.MQTTManager

class Device {
    companion object {
        /**
         * The annotation targets the getter, where the hardware-ID lint check applies; the ID is
         * read again from the app context on each access and is not cached.
         */
        @get:SuppressLint("HardwareIds")
        val androidId: String
            get() = Settings.Secure.getString(GoBotTemi.appContext.contentResolver, Settings.Secure.ANDROID_ID)
        const val lowEnergy = 20
        const val baseLocation = "home base"
        /**
         * Computed getters, so each read returns the constant WALKER or TCTC.
         */
        val defaultWorkingMode: WorkingMode
            get() = WorkingMode.WALKER
        val defaultLocale: RobotLocale
            get() = RobotLocale.TCTC

        var currentLocale: RobotLocale? = null

        var isOverHeat: Boolean = false
        var isTrip: Boolean = false

        var isBluetoothConnected: Boolean = false

        var ON_5v = false
        var ON_12v = false

        //keep the current robot state
        var currentRobotState: MQTTManager.RobotState = MQTTManager.RobotState.INITIALING

        //keep the current battery level
        var currentBattery: Int = 0

        //detect if temi is currently charging
        var isCharging: Boolean = false

        //detect if temi has low energy
        var isLowEnergy = false
    }
}
