/*
 * Maps a promotion's JSON fields, through Gson, onto its name, file and download path.
 */
package com.fenletor.gobot_temi.model

import com.google.gson.annotations.SerializedName

data class UsherPromotion(
        @SerializedName("name") val name: String,
        @SerializedName("file") val file: File,
        @SerializedName("downloadPath") val downloadPath: String
)
