/*
 * Pairs an actionId with a command string, both read by Gson from JSON.
 */
package com.fenletor.gobot_temi.model

import com.google.gson.annotations.SerializedName

data class BluetoothCommandResponse(
    @SerializedName("actionId")
    val actionId: String,
    @SerializedName("command")
    val command: String

)
