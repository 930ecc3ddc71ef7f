package com.fenletor.gobot_temi.webservice

import com.fenletor.gobot_temi.model.DeviceInformation
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Streaming

interface RestfulService {
    /**
     * The leading slash resolves against the base URL's host and drops its path.
     */
    @GET("/api/devices/{id}")
    suspend fun fetchDeviceInformation(@Path("id") deviceId: String): Response<DeviceInformation>

    /**
     * The body is not buffered, so the caller must read and close it. filePath is a relative path
     * whose slashes stay separators.
     */
    @Streaming
    @GET("{filePath}")
    suspend fun downloadFile(
        @Path("filePath", encoded = true) filePath: String
    ): ResponseBody
}
