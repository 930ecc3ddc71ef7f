/*
 * Groups a list of ActionList entries under one actionId, read by Gson from JSON.
 */
package com.fenletor.gobot_temi.model

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

data class ActionResponse(
    @SerializedName("actionId")
    val actionId: String,
    @SerializedName("actions")
    val actions: ArrayList<ActionList>
)
