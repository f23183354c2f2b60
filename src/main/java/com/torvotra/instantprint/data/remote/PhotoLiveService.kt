/*
 * Declares the Retrofit HTTP contract for albums, album photos, uploads, print tasks, print
 * settings, the print view and app banners. Retrofit builds the implementation at runtime. Every
 * method suspends and returns the raw Response, so HTTP error statuses come back as values to
 * inspect rather than as exceptions. Each endpoint except banners takes the Authorization header
 * as an explicit argument, so callers must pass the token on every call. Successful bodies are
 * parsed into WebAuthResponse wrapping a payload type specific to each endpoint.
 */
package com.torvotra.instantprint.data.remote

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface PhotoLiveService {
    /**
     * Kotlin fills in default arguments before the call reaches Retrofit, so calling albums(auth)
     * alone sends status=active&per_page=100.
     */
    @GET("api/v1/web/albums")
    suspend fun albums(
        @Header("Authorization") auth: String,
        @Query("status") status: String = "active",
        @Query("per_page") perPage: Int = 100
    ): Response<WebAuthResponse<AlbumListData>>

    @GET("api/v1/web/albums/{id}")
    suspend fun albumDetail(
        @Header("Authorization") auth: String,
        @Path("id") albumId: Int
    ): Response<WebAuthResponse<AlbumDetail>>

    @POST("api/v1/web/albums")
    suspend fun createAlbum(
        @Header("Authorization") auth: String,
        @Body request: AlbumCreateRequest
    ): Response<WebAuthResponse<AlbumDetail>>

    @PUT("api/v1/web/albums/{id}")
    suspend fun updateAlbum(
        @Header("Authorization") auth: String,
        @Path("id") albumId: Int,
        @Body request: AlbumUpdateRequest
    ): Response<WebAuthResponse<AlbumDetail>>

    /**
     * The payload is typed Any?, so callers can rely only on the HTTP status and the
     * WebAuthResponse wrapper, not on any returned data.
     */
    @PUT("api/v1/web/albums/{id}/cover")
    suspend fun setAlbumCover(
        @Header("Authorization") auth: String,
        @Path("id") albumId: Int,
        @Body request: SetCoverRequest
    ): Response<WebAuthResponse<Any?>>

    /**
     * With only auth and albumId given, the request asks for page 1 with per_page=500, order=desc
     * and status=active. The empty-string defaults for category_id and ai_filter are still sent as
     * parameters with no value. A null photo_revision_only is left out of the URL entirely.
     */
    @GET("api/v1/web/albums/{id}/photos")
    suspend fun albumPhotos(
        @Header("Authorization") auth: String,
        @Path("id") albumId: Int,
        @Query("page") page: Int = 1,
        @Query("per_page") perPage: Int = 500,
        @Query("order") order: String = "desc",
        @Query("status") status: String = "active",
        @Query("category_id") categoryId: String = "",
        @Query("ai_filter") aiFilter: String = "",
        @Query("photo_revision_only") photoRevisionOnly: Int? = null,
    ): Response<WebAuthResponse<PhotoListData>>

    /**
     * The ids default is an empty string, so it is still sent as an empty ids parameter rather
     * than omitted.
     */
    @GET("api/v1/web/albums/{id}/retouch-map")
    suspend fun albumRetouchMap(
        @Header("Authorization") auth: String,
        @Path("id") albumId: Int,
        @Query("ids") ids: String = ""
    ): Response<WebAuthResponse<RetouchMapData>>

    /**
     * Unlike albumRetouchMap, ids has no default and must be supplied. The after parameter is
     * dropped from the query when it is null.
     */
    @GET("api/v1/web/albums/{id}/photo-states")
    suspend fun albumPhotoStates(
        @Header("Authorization") auth: String,
        @Path("id") albumId: Int,
        @Query("ids") ids: String,
        @Query("after") after: String? = null
    ): Response<WebAuthResponse<CloudPhotoStatesData>>

    @GET("api/v1/web/albums/{id}/photo-crcs")
    suspend fun photoCrcs(
        @Header("Authorization") auth: String,
        @Path("id") albumId: Int
    ): Response<WebAuthResponse<PhotoCrcListData>>

    @DELETE("api/v1/web/albums/{id}/photos/{photoId}")
    suspend fun deletePhoto(
        @Header("Authorization") auth: String,
        @Path("id") albumId: Int,
        @Path("photoId") photoId: Long
    ): Response<WebAuthResponse<Any?>>

    @POST("api/v1/web/albums/{id}/photos/batch-status")
    suspend fun batchStatus(
        @Header("Authorization") auth: String,
        @Path("id") albumId: Int,
        @Body request: BatchStatusRequest
    ): Response<WebAuthResponse<Any?>>

    @POST("api/v1/web/albums/{id}/photos/batch-delete")
    suspend fun batchDeletePhotos(
        @Header("Authorization") auth: String,
        @Path("id") albumId: Int,
        @Body request: BatchDeletePhotosRequest
    ): Response<WebAuthResponse<Any?>>

    @GET("api/v1/web/albums/{id}/share-assets")
    suspend fun shareAssets(
        @Header("Authorization") auth: String,
        @Path("id") albumId: Int
    ): Response<WebAuthResponse<ShareAssets>>

    @POST("api/v1/web/albums/{id}/generate-poster")
    suspend fun generatePoster(
        @Header("Authorization") auth: String,
        @Path("id") albumId: Int
    ): Response<WebAuthResponse<ShareAssets>>

    @GET("api/v1/web/albums/{id}/categories")
    suspend fun albumCategories(
        @Header("Authorization") auth: String,
        @Path("id") albumId: Int
    ): Response<WebAuthResponse<CategoryListData>>

    /**
     * The same PresignRequest and PresignData types are reused by printTaskPresign, which has no
     * album path segment.
     */
    @POST("api/v1/web/albums/{id}/photos/presign")
    suspend fun presign(
        @Header("Authorization") auth: String,
        @Path("id") albumId: Int,
        @Body request: PresignRequest
    ): Response<WebAuthResponse<PresignData>>

    @POST("api/v1/web/albums/{id}/photos/multipart/complete")
    suspend fun multipartComplete(
        @Header("Authorization") auth: String,
        @Path("id") albumId: Int,
        @Body request: MultipartCompleteRequest
    ): Response<WebAuthResponse<MultipartCompleteData>>

    /**
     * Abort takes the same MultipartCompleteRequest body as multipartComplete, so one request
     * object can be sent to either endpoint.
     */
    @POST("api/v1/web/albums/{id}/photos/multipart/abort")
    suspend fun multipartAbort(
        @Header("Authorization") auth: String,
        @Path("id") albumId: Int,
        @Body request: MultipartCompleteRequest
    ): Response<WebAuthResponse<Any?>>

    @POST("api/v1/web/albums/{id}/photos/confirm")
    suspend fun confirm(
        @Header("Authorization") auth: String,
        @Path("id") albumId: Int,
        @Body request: ConfirmRequest
    ): Response<WebAuthResponse<ConfirmData>>

    /**
     * album_id and ids are left out when null. slim is always sent, so a call with only auth
     * carries per_page=100 and slim=false.
     */
    @GET("api/v1/web/print-tasks")
    suspend fun listPrintTasks(
        @Header("Authorization") auth: String,
        @Query("album_id") albumId: Int? = null,
        @Query("per_page") perPage: Int = 100,
        @Query("ids") ids: String? = null,
        @Query("slim") slim: Boolean = false
    ): Response<WebAuthResponse<List<CloudPrintTaskData>>>

    /**
     * This is the only method here without an Authorization header.
     */
    @GET("api/v1/app/banners")
    suspend fun banners(): Response<WebAuthResponse<AppBannerListData>>

    @GET("api/v1/web/print-settings")
    suspend fun getCloudPrintSettings(
        @Header("Authorization") auth: String
    ): Response<WebAuthResponse<CloudPrintSettingsData>>

    @POST("api/v1/web/print-settings")
    suspend fun updateCloudPrintSettings(
        @Header("Authorization") auth: String,
        @Body request: UpdateCloudPrintSettingsRequest
    ): Response<WebAuthResponse<CloudPrintSettingsData>>

    /**
     * createPrintTask and createAlbumPhotoPrintTask post to the same print-tasks path and differ
     * only in body type, CreatePrintTaskRequest versus AlbumPhotoPrintRequest. Both return
     * CreatePrintTaskData.
     */
    @POST("api/v1/web/print-tasks")
    suspend fun createPrintTask(
        @Header("Authorization") auth: String,
        @Body request: CreatePrintTaskRequest
    ): Response<WebAuthResponse<CreatePrintTaskData>>

    @POST("api/v1/web/print-tasks")
    suspend fun createAlbumPhotoPrintTask(
        @Header("Authorization") auth: String,
        @Body request: AlbumPhotoPrintRequest
    ): Response<WebAuthResponse<CreatePrintTaskData>>

    @GET("api/v1/web/print-tasks/printed-photos")
    suspend fun fetchPrintedAlbumPhotos(
        @Header("Authorization") auth: String,
        @Query("ids") ids: String
    ): Response<WebAuthResponse<PrintedAlbumPhotosData>>

    @POST("api/v1/web/print-tasks/presign")
    suspend fun printTaskPresign(
        @Header("Authorization") auth: String,
        @Body request: PresignRequest
    ): Response<WebAuthResponse<PresignData>>

    /**
     * Task ids are Long path values here, while album ids elsewhere in this interface are Int. A
     * reprint yields the same CreatePrintTaskData as creating a task.
     */
    @POST("api/v1/web/print-tasks/{id}/reprint")
    suspend fun reprintPrintTask(
        @Header("Authorization") auth: String,
        @Path("id") taskId: Long,
        @Body request: ReprintPrintTaskRequest
    ): Response<WebAuthResponse<CreatePrintTaskData>>

    @GET("api/v1/web/print-view/index")
    suspend fun fetchPrintPoolIndex(
        @Header("Authorization") auth: String
    ): Response<WebAuthResponse<PrintPoolIndexData>>

    /**
     * A null projectId drops project_id, so the default call has no query string at all.
     */
    @GET("api/v1/web/print-view")
    suspend fun fetchPrintPoolView(
        @Header("Authorization") auth: String,
        @Query("project_id") projectId: String? = null
    ): Response<WebAuthResponse<PrintPoolViewData>>

    @POST("api/v1/web/print-view/command")
    suspend fun sendPrintPoolCommand(
        @Header("Authorization") auth: String,
        @Body request: PrintPoolCommandRequest
    ): Response<WebAuthResponse<PrintPoolCommandData>>
}
