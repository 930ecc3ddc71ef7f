// Stand-in for the robot (com.robotemi.sdk.Robot), a device that cannot run here. Its saved
// locations and battery are plain state, loaded by the start from stubs/robot.json and set by
// tests; a trip to a saved location reports start, going and, after travelMillis, complete; at
// the home base it docks and charges.
package com.robotemi.sdk

import android.content.pm.ActivityInfo
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.robotemi.sdk.listeners.OnBatteryStatusChangedListener
import com.robotemi.sdk.listeners.OnDetectionStateChangedListener
import com.robotemi.sdk.listeners.OnGoToLocationStatusChangedListener
import com.robotemi.sdk.listeners.OnRobotReadyListener
import java.util.concurrent.CopyOnWriteArrayList

class Robot private constructor() {

    interface NlpListener {
        fun onNlpCompleted(nlpResult: NlpResult)
    }

    companion object {
        private const val TAG = "Robot"
        private const val HOME_BASE = "home base"
        private val instance = Robot()

        @JvmStatic
        fun getInstance(): Robot = instance
    }

    private val main = Handler(Looper.getMainLooper())
    private val trip = Any()
    private val readyListeners = CopyOnWriteArrayList<OnRobotReadyListener>()
    private val batteryListeners = CopyOnWriteArrayList<OnBatteryStatusChangedListener>()
    private val goToListeners = CopyOnWriteArrayList<OnGoToLocationStatusChangedListener>()
    private val detectionListeners = CopyOnWriteArrayList<OnDetectionStateChangedListener>()
    private val nlpListeners = CopyOnWriteArrayList<NlpListener>()

    var locations: List<String> = listOf()
    var batteryData: BatteryData? = null
    var privacyMode = false
    var isHardButtonsDisabled = false
    var travelMillis = 2000L

    /** The location of the trip under way, null when standing */
    var destination: String? = null
        private set

    fun onStart(activityInfo: ActivityInfo) {
        Log.i(TAG, "onStart ${activityInfo.name}")
    }

    fun goTo(location: String) {
        Log.i(TAG, "goTo $location")
        main.removeCallbacksAndMessages(trip)
        if (location !in locations) {
            destination = null
            main.post { reportGoTo(location, "abort") }
            return
        }
        destination = location
        main.postDelayed({ reportGoTo(location, "start") }, trip, 0)
        main.postDelayed({ reportGoTo(location, "going") }, trip, 0)
        main.postDelayed({
            destination = null
            Log.i(TAG, "arrived at $location")
            reportGoTo(location, "complete")
            // The home base is the charging dock
            if (location == HOME_BASE) batteryData?.let { batteryChanged(it.copy(isCharging = true)) }
        }, trip, travelMillis)
    }

    fun stopMovement() {
        Log.i(TAG, "stopMovement")
        val stopped = destination ?: return
        main.removeCallbacksAndMessages(trip)
        destination = null
        main.post { reportGoTo(stopped, "abort") }
    }

    private fun reportGoTo(location: String, status: String) {
        goToListeners.forEach { it.onGoToLocationStatusChanged(location, status, 0, "") }
    }

    /** The host tells the app that a person was seen (or left) */
    fun detectionStateChanged(state: Int) = detectionListeners.forEach { it.onDetectionStateChanged(state) }

    /** The host tells the app that a phrase was heard */
    fun nlpCompleted(result: NlpResult) = nlpListeners.forEach { it.onNlpCompleted(result) }

    /** The host tells the app that the battery changed */
    fun batteryChanged(data: BatteryData) {
        batteryData = data
        batteryListeners.forEach { it.onBatteryStatusChanged(data) }
    }

    fun addOnRobotReadyListener(listener: OnRobotReadyListener) {
        readyListeners.add(listener)
        main.post { if (listener in readyListeners) listener.onRobotReady(true) }
    }

    fun removeOnRobotReadyListener(listener: OnRobotReadyListener) {
        readyListeners.remove(listener)
    }

    fun addOnBatteryStatusChangedListener(listener: OnBatteryStatusChangedListener) {
        batteryListeners.add(listener)
    }

    fun removeOnBatteryStatusChangedListener(listener: OnBatteryStatusChangedListener) {
        batteryListeners.remove(listener)
    }

    fun addOnGoToLocationStatusChangedListener(listener: OnGoToLocationStatusChangedListener) {
        goToListeners.add(listener)
    }

    fun removeOnGoToLocationStatusChangedListener(listener: OnGoToLocationStatusChangedListener) {
        goToListeners.remove(listener)
    }

    fun addOnDetectionStateChangedListener(listener: OnDetectionStateChangedListener) {
        detectionListeners.add(listener)
    }

    fun removeDetectionStateChangedListener(listener: OnDetectionStateChangedListener) {
        detectionListeners.remove(listener)
    }

    fun addNlpListener(listener: NlpListener) {
        nlpListeners.add(listener)
    }

    fun removeNlpListener(listener: NlpListener) {
        nlpListeners.remove(listener)
    }
}
