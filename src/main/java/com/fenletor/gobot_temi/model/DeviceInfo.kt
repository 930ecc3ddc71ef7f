/*
 * Gson model of one device's details, mapping each JSON key to a same-named property except
 * bluetoothDevices, which fills bluetoothDeviceButtons.
 */
package com.fenletor.gobot_temi.model

import com.google.gson.annotations.SerializedName

/**
 * Only promotionTask and usherPromotion are declared nullable, so callers must check them before
 * use.
 */
data class DeviceInfo (
        @SerializedName("deviceId")
        val deviceId: String,
        @SerializedName("name")
        val name: String,
        @SerializedName("ipAddress")
        val ipAddress: String,
        @SerializedName("product")
        val product: String,
        @SerializedName("promotionTask")
        val promotionTask: PromotionTask?,
        @SerializedName("bluetoothDevices")
        val bluetoothDeviceButtons: ArrayList<BluetoothDeviceButton>,
        @SerializedName("usherPromotion")
        val usherPromotion: UsherPromotion?,
        @SerializedName("modes")
        val modes: ArrayList<Mode>
)
