/*
 * Reads actionId, plus ticketNo and tableNo as ticketNumber and tableNumber, and an actions list
 * of ActionList items.
 */
package com.fenletor.gobot_temi.model

import com.google.gson.annotations.SerializedName

data class UsherLocationResponse(
    @SerializedName("actionId") val actionId: String,
    @SerializedName("ticketNo") val ticketNumber: String,
    @SerializedName("tableNo") val tableNumber: String,
    @SerializedName("actions") val actions: ArrayList<ActionList>
)
