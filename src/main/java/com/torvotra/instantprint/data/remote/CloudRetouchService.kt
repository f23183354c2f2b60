package com.torvotra.instantprint.data.remote

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query

/**
 * Cloud Retouch API 服务接口，复用 WebAuthResponse<T> 统一包装。
 */
interface CloudRetouchService {

    /** 预设仓库配额计数 */
    @GET("api/v1/web/cloud-retouch/counts")
    suspend fun counts(
        @Header("Authorization") auth: String
    ): Response<WebAuthResponse<CloudRetouchCounts>>

    /** 预设仓库列表，按 mode 查询 */
    @GET("api/v1/web/cloud-retouch/presets")
    suspend fun presets(
        @Header("Authorization") auth: String,
        @Query("mode") mode: String
    ): Response<WebAuthResponse<CloudRetouchPresetsData>>
}
