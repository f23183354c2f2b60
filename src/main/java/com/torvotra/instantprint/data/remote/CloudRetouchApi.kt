/*
 * Builds one shared Retrofit client for the cloud-retouch endpoints, combining a resolved base
 * URL, an OkHttp client with logging and 15-second timeouts, and a Gson converter. The service
 * proxy is created on first access to api and reused afterward.
 */
package com.torvotra.instantprint.data.remote

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Cloud Retouch API 客户端（全局单例）。
 *
 * 对接服务端 GET /api/v1/web/cloud-retouch/counts 与 /presets。
 */
object CloudRetouchApi {

    /**
     * Retrofit rejects a base URL without a trailing slash, and relative paths such as api/v1/...
     * resolve under it.
     */
    private val BASE_URL = com.torvotra.instantprint.util.BackendHost.url("print-service", "https://print-service.example/")

    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        // NONE logs nothing, so the header redactions below only matter if this level is raised.
        level = HttpLoggingInterceptor.Level.NONE
        redactHeader("Authorization")
        redactHeader("Cookie")
    }

    private val okHttpClient = OkHttpClient.Builder()
        .addInterceptor(loggingInterceptor)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()

    val api: CloudRetouchService by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(CloudRetouchService::class.java)
    }
}
