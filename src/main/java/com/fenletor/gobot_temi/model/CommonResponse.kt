/*
 * Holds the actionId that Gson reads from a JSON response body.
 */
package com.fenletor.gobot_temi.model

import com.google.gson.annotations.SerializedName

data class CommonResponse(
        @SerializedName("actionId")
        val actionId: String
)
