/*
 * One playlist entry read from JSON: type, integer duration, filePath and downloadPath, all
 * non-null.
 */
package com.fenletor.gobot_temi.model

import com.google.gson.annotations.SerializedName

data class Playlist(
    @SerializedName("type")
    val type: String,
    @SerializedName("duration")
    val duration: Int,
    @SerializedName("filePath")
    val filePath: String,
    @SerializedName("downloadPath")
    val downloadPath : String
)
