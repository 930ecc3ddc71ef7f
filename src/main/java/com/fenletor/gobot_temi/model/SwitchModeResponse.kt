/*
 * Holds actionId and mode strings plus an OnChangeInit block that may be null.
 */
package com.fenletor.gobot_temi.model

import com.google.gson.annotations.SerializedName

data class SwitchModeResponse(
    @SerializedName("actionId") val actionId: String,
    @SerializedName("mode") val mode: String,
    @SerializedName("onChangeInit") val onChangeInit: OnChangeInit?
)
