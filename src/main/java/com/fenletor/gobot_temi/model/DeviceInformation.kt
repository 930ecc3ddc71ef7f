/*
 * Wraps a device's details with optional app version data and a list of app labels, as read by
 * Gson.
 */
package com.fenletor.gobot_temi.model

import com.google.gson.annotations.SerializedName

data class DeviceInformation(
        // JSON object that descript the device information.
        @SerializedName("device")
        val device: DeviceInfo,

        @SerializedName("appVersion")
        val appVersion: AppVersionInfo?,
        @SerializedName("appLabel")
        val appLabel: ArrayList<AppLabel>
)
