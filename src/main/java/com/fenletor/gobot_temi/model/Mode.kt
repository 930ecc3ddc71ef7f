/*
 * Gson model of one mode entry, holding its value, name and an enable flag.
 */
package com.fenletor.gobot_temi.model

import com.google.gson.annotations.SerializedName

data class Mode(
        @SerializedName("value")
        val value: String,
        @SerializedName("name")
        val name: String,
        @SerializedName("enable")
        val enable: Boolean
)
