/*
 * Holds a name and key pair that Gson reads from JSON fields.
 */
package com.fenletor.gobot_temi.model

import com.google.gson.annotations.SerializedName

data class AppLabel(
    @SerializedName("name")
    val name: String,
    @SerializedName("key")
    val key: String
)
