/*
 * Declares a Retrofit form-encoded POST to login; the raw Response lets callers read the HTTP
 * status and body.
 */
package com.torvotra.instantprint.data.remote

import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

// Retrofit 登录接口
interface LoginApiService {
    @FormUrlEncoded
    @POST("login")
    suspend fun login(
        @Field("username") username: String,
        @Field("password") password: String
    ): Response<LoginResponse>
}
