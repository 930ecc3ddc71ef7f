/*
 * Carries a JSON reply's actionId and its patrolRoutes string list, both declared non-null.
 */
package com.fenletor.gobot_temi.model

import com.google.gson.annotations.SerializedName

data class PatrollerResponse(
    @SerializedName("actionId")
    val actionId: String,
    @SerializedName("patrolRoutes")
    val patrolRoutes: ArrayList<String>

)
