/*
 * Declares suspend Retrofit endpoints scoped to one album by numeric id: listing categories,
 * presigning and confirming an asset, and reclassifying photos. Each call takes the Authorization
 * header value exactly as the caller supplies it. Each returns the raw Response wrapping
 * WebAuthResponse, so callers must check both the HTTP status and the body.
 */
package com.torvotra.instantprint.data.remote

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * 작품집 관리용 Web API.
 */
interface AlbumManageService {

    @GET("api/v1/web/albums/{id}/categories")
    suspend fun categories(
        @Header("Authorization") auth: String,
        @Path("id") albumId: Int
    ): Response<WebAuthResponse<CategoryListData>>

    @POST("api/v1/web/albums/{id}/asset-presign")
    suspend fun assetPresign(
        @Header("Authorization") auth: String,
        @Path("id") albumId: Int,
        @Body body: AssetPresignRequest
    ): Response<WebAuthResponse<AssetPresignData>>

    @POST("api/v1/web/albums/{id}/asset-confirm")
    suspend fun assetConfirm(
        @Header("Authorization") auth: String,
        @Path("id") albumId: Int,
        @Body body: AssetConfirmRequest
    ): Response<WebAuthResponse<AssetConfirmData>>

    /**
     * The data payload is typed Any, so callers read no typed fields from a successful reclassify.
     */
    @POST("api/v1/web/albums/{id}/photos/reclassify")
    suspend fun reclassifyPhotos(
        @Header("Authorization") auth: String,
        @Path("id") albumId: Int,
        @Body body: ReclassifyRequest
    ): Response<WebAuthResponse<Any>>
}
