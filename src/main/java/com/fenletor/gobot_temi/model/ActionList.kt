/*
 * Holds one action entry, with JSON keys action and location mapped by Gson.
 */
package com.fenletor.gobot_temi.model

import com.google.gson.annotations.SerializedName

data class ActionList(
    @SerializedName("action")
    val action: String,
    @SerializedName("location")
    val location: String
)
