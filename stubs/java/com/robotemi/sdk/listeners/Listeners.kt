// Stand-in for the robot's SDK listener interfaces (a device that cannot run here): only the callbacks the app implements.
package com.robotemi.sdk.listeners

import com.robotemi.sdk.BatteryData

interface OnRobotReadyListener {
    fun onRobotReady(isReady: Boolean)
}

interface OnBatteryStatusChangedListener {
    fun onBatteryStatusChanged(batteryData: BatteryData?)
}

interface OnGoToLocationStatusChangedListener {
    fun onGoToLocationStatusChanged(location: String, status: String, descriptionId: Int, description: String)
}

interface OnDetectionStateChangedListener {
    fun onDetectionStateChanged(state: Int)

    companion object {
        const val IDLE = 0
        const val DETECTED = 2
    }
}
