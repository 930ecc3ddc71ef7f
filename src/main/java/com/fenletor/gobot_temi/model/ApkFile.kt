/*
 * Describes an APK file as deserialized by Gson; JSON key "filename" fills name.
 */
package com.fenletor.gobot_temi.model

import com.google.gson.annotations.SerializedName

data class ApkFile(
    @SerializedName("filename")
    val name: String,
    @SerializedName("size")
    val size: Long,
    @SerializedName("mimetype")
    val mimetype: String
)
