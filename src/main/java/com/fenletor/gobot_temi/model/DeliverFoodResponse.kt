/*
 * Gson model of a food delivery reply, where JSON key tableNo fills the tableNumber property.
 */
package com.fenletor.gobot_temi.model

import com.google.gson.annotations.SerializedName

data class DeliverFoodResponse(
        @SerializedName("tableNo")
        val tableNumber: String,

        @SerializedName("foods")
        val foods: ArrayList<String>,

        @SerializedName("actions")
        val actions: ArrayList<ActionList>
)
