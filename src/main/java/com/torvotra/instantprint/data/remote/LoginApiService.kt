package com.torvotra.instantprint.data.remote

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

// Retrofit 登录接口
interface LoginApiService {
    @GET("login")
    suspend fun login(
        @Query("username") username: String,
        @Query("password") password: String
    ): Response<LoginResponse>
}
