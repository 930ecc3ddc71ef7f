// Stand-in for the robot's SDK data classes (a device that cannot run here).
package com.robotemi.sdk

data class BatteryData(val batteryPercentage: Int, val isCharging: Boolean)

data class NlpResult(val action: String)
