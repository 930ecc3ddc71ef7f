/*
 * Wraps the JSON playlist array of Playlist entries; it may be null.
 */
package com.fenletor.gobot_temi.model

import com.google.gson.annotations.SerializedName

data class PromotionTask(
    @SerializedName("playlist")
    val playlist : ArrayList<Playlist>?
)
