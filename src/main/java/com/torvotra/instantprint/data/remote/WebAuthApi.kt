/*
 * Holds one lazily built WebAuthService that shares a single OkHttp client with 15-second timeouts
 * and Gson conversion.
 */
package com.torvotra.instantprint.data.remote

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object WebAuthApi {
    /**
     * Retrofit rejects a base URL without a trailing slash, so any value here needs one.
     */
    private val BASE_URL = com.torvotra.instantprint.util.BackendHost.url("service", "https://service.example/")

    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        // Level NONE logs nothing, so the header redactions only take effect if the level is
        // raised.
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

    val api: WebAuthService by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(WebAuthService::class.java)
    }
}
