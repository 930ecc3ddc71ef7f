/*
 * Holds one process-wide WebService whose Retrofit client and RestfulService proxy are built from
 * the stored web-service URL preference. rebuild must run before API is first read, because the
 * constructor builds nothing and reading an unset lateinit property throws. Each later rebuild
 * replaces both objects, so subsequent API reads use the URL stored at that moment.
 */
package com.fenletor.gobot_temi.webservice

import com.fenletor.gobot_temi.GoBotTemi
import com.fenletor.gobot_temi.R
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class WebService private constructor() {

    companion object {
        private val shared = WebService()
        val API get() = shared.restfulService

        fun get(): WebService {
            return shared
        }
    }

    private lateinit var _retrofit: Retrofit
    private lateinit var restfulService: RestfulService

    private fun build() {
        _retrofit = buildRetrofit()
        // The proxy is created from the new Retrofit, so the proxy and the Retrofit instance
        // always share one base URL and one client.
        restfulService = buildRESTfulAPIs(_retrofit)
    }

    fun rebuild() {
        build()
    }

    private fun buildRetrofit(): Retrofit {
        return Retrofit.Builder()
            .baseUrl(GoBotTemi.getPreferenceAsString(R.string.pref_webServiceUrl_key, R.string.pref_webServiceUrl_def))
            .client(buildOkHttpClient())
            .addConverterFactory(GsonConverterFactory.create())
            .build()

    }

    private fun buildOkHttpClient(): OkHttpClient {
        return OkHttpClient.Builder()
            .connectTimeout(1, TimeUnit.MINUTES)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    private fun buildRESTfulAPIs(retrofit: Retrofit): RestfulService {
        return retrofit.create(RestfulService::class.java)
    }
}
