/*
 * Gson fills this version record from JSON, keeping activeAt as a raw string, file as a nested
 * object and filePath as plain text.
 */
package com.fenletor.gobot_temi.model

import com.google.gson.annotations.SerializedName

data class AppVersionInfo(
    @SerializedName("code")
    val code: Int,

    @SerializedName("name")
    val name: String,

    @SerializedName("activeAt")
    val activeAt: String,

    @SerializedName("product")
    val product: String,

    @SerializedName("file")
    val file: File,

    @SerializedName("filePath")
    val filePath: String
)
