/*
 * Holds an actionId and an integer mode read by Gson from JSON.
 */
package com.fenletor.gobot_temi.model

import com.google.gson.annotations.SerializedName

data class BluetoothResponse(
    @SerializedName("actionId")
    val actionId: String,
    @SerializedName("mode")
    val mode: Int,
)
