/*
 * Declares the suspend Retrofit endpoints for login, registration, phone auth, orders, storage,
 * avatar upload, real-name checks, account deletion and client config; WebAuthApi.api creates the
 * implementation. Each call returns a Retrofit Response around a WebAuthResponse, so callers check
 * the HTTP status first and then the envelope code and data. Authenticated calls take the
 * Authorization value as a parameter, because the shared client adds no auth header of its own.
 */
package com.torvotra.instantprint.data.remote

import okhttp3.MultipartBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface WebAuthService {

    /**
     * Needs no auth and returns a captcha id and image.
     */
    @GET("api/v1/web/captcha")
    suspend fun captcha(): Response<WebAuthResponse<WebCaptchaData>>

    /**
     * Uses the same path and query as alipayAuthUrl; only the class that Gson decodes data into
     * differs.
     */
    @GET("api/v1/web/alipay-login/url")
    suspend fun alipayAuthInfo(
        @Query("client") client: String
    ): Response<WebAuthResponse<AlipayAuthInfoData>>

    /**
     * Sends the same request as alipayAuthInfo but reads the data as AlipayAuthUrlData.
     */
    @GET("api/v1/web/alipay-login/url")
    suspend fun alipayAuthUrl(
        @Query("client") client: String
    ): Response<WebAuthResponse<AlipayAuthUrlData>>

    /**
     * Sends the Alipay auth_code as a query parameter and returns login data.
     */
    @GET("api/v1/web/alipay-login/code")
    suspend fun alipayLoginCode(
        @Query("auth_code") authCode: String
    ): Response<WebAuthResponse<AlipayLoginCodeData>>

    /**
     * The platform and app-version headers default to android and 4.3.20 unless a caller passes
     * other values.
     */
    @POST("api/v1/web/login")
    suspend fun login(
        @Body request: WebLoginRequest,
        @Header("X-TORVOTRA-Platform") platform: String = "android",
        @Header("X-TORVOTRA-AppVersion") appVersion: String = "4.3.20"
    ): Response<WebAuthResponse<WebUserInfo>>

    /**
     * The auth value is sent verbatim, so any scheme prefix must already be part of it.
     */
    @GET("api/v1/web/me")
    suspend fun me(
        @Header("Authorization") auth: String
    ): Response<WebAuthResponse<WebUserInfo>>

    /**
     * Posts no body, only the current Authorization value, and returns a WebUserInfo.
     */
    @POST("api/v1/web/token/refresh")
    suspend fun refreshToken(
        @Header("Authorization") auth: String
    ): Response<WebAuthResponse<WebUserInfo>>

    /**
     * Registers without auth or platform headers and returns a WebUserInfo.
     */
    @POST("api/v1/web/register")
    suspend fun register(
        @Body request: RegisterRequest
    ): Response<WebAuthResponse<WebUserInfo>>

    /**
     * Unlike the other authenticated calls, auth is nullable here, and Retrofit leaves the header
     * out when it is null.
     */
    @POST("api/v1/web/change-password")
    suspend fun changePassword(
        @Header("Authorization") auth: String?,
        @Body request: WebChangePasswordRequest
    ): Response<WebAuthResponse<Any>>

    // ---- Phone auth ----

    @POST("api/v1/web/sms/send")
    suspend fun sendSms(
        @Body request: SendSmsRequest
    ): Response<WebAuthResponse<SendSmsData>>

    /**
     * Carries the same default platform and version headers as login.
     */
    @POST("api/v1/web/phone/login")
    suspend fun phoneLogin(
        @Body request: PhoneLoginRequest,
        @Header("X-TORVOTRA-Platform") platform: String = "android",
        @Header("X-TORVOTRA-AppVersion") appVersion: String = "4.3.20"
    ): Response<WebAuthResponse<WebUserInfo>>

    /**
     * Unlike phoneLogin, sends no platform or version headers.
     */
    @POST("api/v1/web/phone/register")
    suspend fun phoneRegister(
        @Body request: PhoneRegisterRequest
    ): Response<WebAuthResponse<WebUserInfo>>

    /**
     * Data is typed Any, so Gson decodes it into generic maps, lists or primitives.
     */
    @POST("api/v1/web/phone/bind")
    suspend fun bindPhone(
        @Header("Authorization") auth: String,
        @Body request: PhoneBindRequest
    ): Response<WebAuthResponse<Any>>

    // ---- Orders ----

    @POST("api/v1/web/orders")
    suspend fun createOrder(
        @Header("Authorization") auth: String,
        @Body request: WebCreateOrderRequest
    ): Response<WebAuthResponse<WebCreateOrderData>>

    /**
     * orderNo fills the path segment, and Retrofit URL-encodes it.
     */
    @GET("api/v1/web/orders/{order_no}/status")
    suspend fun orderStatus(
        @Header("Authorization") auth: String,
        @Path("order_no") orderNo: String
    ): Response<WebAuthResponse<WebOrderStatusData>>

    // ---- Storage ----

    @GET("api/v1/web/me/storage")
    suspend fun storage(
        @Header("Authorization") auth: String
    ): Response<WebAuthResponse<WebStorageInfo>>

    // ---- Avatar ----

    @Multipart
    @POST("api/v1/web/avatar")
    suspend fun uploadAvatar(
        @Header("Authorization") auth: String,
        @Part file: MultipartBody.Part
    ): Response<WebAuthResponse<WebAvatarUploadData>>

    // ---- Realname auth ----

    @POST("api/v1/web/realname/init")
    suspend fun realnameInit(
        @Header("Authorization") auth: String,
        @Body request: RealnameVerifyRequest
    ): Response<WebAuthResponse<RealnameInitData>>

    @GET("api/v1/web/realname/status")
    suspend fun realnameStatus(
        @Header("Authorization") auth: String
    ): Response<WebAuthResponse<RealnameStatusData>>

    /**
     * Posts a result request and returns the same RealnameStatusData shape as realnameStatus.
     */
    @POST("api/v1/web/realname/result")
    suspend fun realnameResult(
        @Header("Authorization") auth: String,
        @Body request: RealnameResultRequest
    ): Response<WebAuthResponse<RealnameStatusData>>

    // ---- Account ----

    @POST("api/v1/web/account/delete")
    suspend fun deleteAccount(
        @Header("Authorization") auth: String,
        @Body request: WebAccountDeleteRequest
    ): Response<WebAuthResponse<WebAccountDeleteData>>

    // ---- Client config ----

    @GET("api/v1/client/config")
    suspend fun clientConfig(
        @Header("Authorization") auth: String,
        @Query("product_code") productCode: String,
        @Query("client_type") clientType: String
    ): Response<WebAuthResponse<WebClientConfig>>
}
