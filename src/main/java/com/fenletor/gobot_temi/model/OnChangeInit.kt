/*
 * Holds a settings block Gson fills from four JSON keys; every field is nullable, so any key may
 * be missing or null.
 */
package com.fenletor.gobot_temi.model

import com.google.gson.annotations.SerializedName

data class OnChangeInit(
    @SerializedName("returnToLocation")
    val returnToLocation: String?,
    @SerializedName("randomPath")
    val randomPath: Boolean?,
    @SerializedName("locations")
    val locations: ArrayList<String>?,
    @SerializedName("shufflePlay")
    val shufflePlay: Boolean?
)
