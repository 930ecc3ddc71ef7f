/*
 * Gson model of file metadata, where JSON key filename fills the name property.
 */
package com.fenletor.gobot_temi.model

import com.google.gson.annotations.SerializedName

data class File (
        @SerializedName("filename")
        val name: String,
        @SerializedName("size")
        val size: Long,
        @SerializedName("mimetype")
        val mimetype: String
)
