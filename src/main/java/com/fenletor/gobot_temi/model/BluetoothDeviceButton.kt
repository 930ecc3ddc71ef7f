/*
 * Describes a Bluetooth device button with separate on and off commands and data, read by Gson.
 */
package com.fenletor.gobot_temi.model

import com.google.gson.annotations.SerializedName

/**
 * commandTopic, statusTopic and isOn have no SerializedName and are mutable; the topics default to
 * empty, but nullable isOn has no default and must be given when built in code.
 */
data class BluetoothDeviceButton(
    @SerializedName("deviceCode")
    val deviceCode: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("offCommand")
    val offCommand: String,
    @SerializedName("offData")
    val offData: String,
    @SerializedName("onCommand")
    val onCommand: String,
    @SerializedName("onData")
    val onData: String,
    var commandTopic: String = "",
    var statusTopic: String = "",
    var isOn: Boolean?
)
