/*
 * Builds Retrofit services over one shared OkHttp client that adds device headers to every request
 * and keeps logging at NONE with auth and cookie headers redacted. The API service and the login
 * service each have their own cached Retrofit, rebuilt only when the requested base URL differs
 * from the one it was built for. A new service proxy is created from the cached Retrofit on every
 * call. resetClient drops both caches so the next call rebuilds.
 */
package com.torvotra.instantprint.data.remote

import com.torvotra.instantprint.util.DeviceUtil
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * 网络客户端
 * 职责：提供Retrofit服务实例
 */
object NetworkClient {

    /**
     * Each cached Retrofit is paired with the base URL it was built from; a mismatch with the
     * caller's URL triggers a rebuild.
     */
    private var retrofit: Retrofit? = null
    private var loginRetrofit: Retrofit? = null
    private var currentBaseUrl: String = ""
    private var loginBaseUrl: String = ""

    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        // Logging is off, so the redactions below only matter if this level is raised.
        level = HttpLoggingInterceptor.Level.NONE
        redactHeader("Authorization")
        redactHeader("Cookie")
    }

    /**
     * 添加设备标识Header的拦截器
     */
    private val deviceHeaderInterceptor = Interceptor { chain ->
        val originalRequest = chain.request()
        // header() replaces any value the caller already set rather than adding a second one.
        val newRequest = originalRequest.newBuilder()
            .header("X-Device-Name", DeviceUtil.getDeviceName())
            .header("X-Device-Model", "Android")
            .build()
        chain.proceed(newRequest)
    }

    private val okHttpClient = OkHttpClient.Builder()
        .addInterceptor(deviceHeaderInterceptor)
        .addInterceptor(loggingInterceptor)
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * 获取API Service
     */
    fun getApiService(baseUrl: String): ApiService {
        if (retrofit == null || currentBaseUrl != baseUrl) {
            currentBaseUrl = baseUrl
            retrofit = Retrofit.Builder()
                .baseUrl(ensureTrailingSlash(baseUrl))
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        }
        return retrofit?.create(ApiService::class.java)
            ?: throw IllegalStateException("Retrofit 初始化失败")
    }

    /**
     * 获取登录 Service（使用同一个baseUrl）
     */
    fun getLoginApiService(baseUrl: String): LoginApiService {
        if (loginRetrofit == null || loginBaseUrl != baseUrl) {
            loginBaseUrl = baseUrl
            loginRetrofit = Retrofit.Builder()
                .baseUrl(ensureTrailingSlash(baseUrl))
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        }
        return loginRetrofit?.create(LoginApiService::class.java)
            ?: throw IllegalStateException("LoginRetrofit 初始化失败")
    }

    /**
     * 确保URL以/结尾
     */
    private fun ensureTrailingSlash(url: String): String {
        return if (url.endsWith("/")) url else "$url/"
    }

    /**
     * 清除缓存
     */
    fun resetClient() {
        // Both services rebuild on their next request, while the shared OkHttp client and its
        // interceptors stay as they are.
        retrofit = null
        loginRetrofit = null
        currentBaseUrl = ""
        loginBaseUrl = ""
    }
}
