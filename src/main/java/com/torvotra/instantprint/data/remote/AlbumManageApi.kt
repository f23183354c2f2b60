/*
 * Builds one shared client for the album-management web API: the base URL comes from
 * BackendHost.url, and an OkHttp client with logging and fixed timeouts backs a Retrofit instance
 * that uses Gson to create AlbumManageService.
 */
package com.torvotra.instantprint.data.remote

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object AlbumManageApi {

    private val BASE_URL = com.torvotra.instantprint.util.BackendHost.url("photoservice", "https://api.photoservice.example/")

    /**
     * Level NONE logs nothing, but the Authorization and Cookie headers stay masked if the level
     * is raised.
     */
    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        level = HttpLoggingInterceptor.Level.NONE
        redactHeader("Authorization")
        redactHeader("Cookie")
    }

    private val okHttpClient = OkHttpClient.Builder()
        .addInterceptor(loggingInterceptor)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Built on first access and reused afterwards, so every caller shares one Retrofit instance
     * and OkHttp client.
     */
    val api: AlbumManageService by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(AlbumManageService::class.java)
    }
}
