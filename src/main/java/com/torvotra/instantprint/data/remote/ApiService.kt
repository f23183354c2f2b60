/*
 * Declares the Retrofit calls the app makes to the print server: uploading, replacing and
 * restoring photos, listing files and previews, printing or skipping a photo by index or filename,
 * reading and changing print settings and mode, and status, count and sync queries. Every call is
 * a suspend function that returns a Retrofit Response, so callers must check isSuccessful and the
 * body themselves. Query parameters that are null are left out of the URL by Retrofit, so optional
 * arguments only reach the server when a caller sets them.
 */
package com.torvotra.instantprint.data.remote

import com.torvotra.instantprint.data.model.FileInfo
import com.torvotra.instantprint.data.model.OperatedFile
import com.torvotra.instantprint.data.model.PrintPreview
import com.torvotra.instantprint.data.model.PrintResult
import com.torvotra.instantprint.data.model.TotalPhotos
import okhttp3.MultipartBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

interface ApiService {
    @Multipart
    @POST("uploadPhoto")
    suspend fun uploadPhoto(@Part photo: MultipartBody.Part): Response<Map<String, Any>>

    /**
     * The file to replace is named in the query string, while the new image travels as the
     * multipart part.
     */
    @Multipart
    @POST("replacePhoto")
    suspend fun replacePhoto(
        @Query("filename") filename: String,
        @Part photo: MultipartBody.Part
    ): Response<Map<String, Any>>

    // 无内容的POST：发空请求体（OkHttp 的 POST 必须带请求体）
    @HTTP(method = "POST", path = "restorePhoto", hasBody = true)
    suspend fun restorePhoto(@Query("filename") filename: String): Response<Map<String, Any>>

    @GET("list")
    suspend fun getFileList(): Response<List<FileInfo>>

    /**
     * Defaults to 524288 for maxSize, half the 1048576 used by getPreviewByFilename, so the two
     * previews ask the server for different size limits.
     */
    @GET("printPreview")
    suspend fun getPrintPreview(
        @Query("index") index: Int,
        @Query("maxSize") maxSize: Int = 524288,
        @Query("filename") filename: String? = null
    ): Response<PrintPreview>

    @GET("previewByFilename")
    suspend fun getPreviewByFilename(
        @Query("filename") filename: String,
        @Query("maxSize") maxSize: Int = 1048576
    ): Response<PrintPreview>

    @GET("ping")
    suspend fun ping(): Response<Map<String, String>>

    @GET("disconnect")
    suspend fun notifyDisconnect(): Response<Map<String, Any>>

    @GET("phoneCount")
    suspend fun reportPhoneCount(@Query("count") count: Int): Response<Map<String, Any>>

    @GET("memberStatus")
    suspend fun memberStatus(): Response<Map<String, Any>>

    @GET("printSettings")
    suspend fun getPrintSettings(): Response<Map<String, Any>>

    /**
     * Reads and writes share the same GET path and differ only by query parameters; each null
     * argument is dropped, so one call can change just one field, such as orientation.
     */
    @GET("printSettings")
    suspend fun setPrintSettings(
        @Query("method") method: String? = null,
        @Query("paperSize") paperSize: String? = null,
        @Query("template") template: String? = null,
        @Query("req") requestId: String? = null,
        @Query("templateId") templateId: String? = null,
        @Query("orientation") orientation: String? = null
    ): Response<Map<String, Any>>

    @GET("printMode")
    suspend fun getPrintMode(): Response<Map<String, Any>>

    /**
     * Retrofit sends the Boolean as the text true or false.
     */
    @GET("printMode")
    suspend fun setPrintMode(@Query("quiet") quiet: Boolean): Response<Map<String, Any>>

    /**
     * With no arguments this asks for index 0, one copy and no filename or requestId.
     */
    @GET("print")
    suspend fun print(
        @Query("index") index: Int = 0,
        @Query("filename") filename: String? = null,
        @Query("count") count: Int = 1,
        @Query("requestId") requestId: String? = null
    ): Response<PrintResult>

    @GET("skippedFiles")
    suspend fun getSkippedFiles(): Response<Map<String, Any>>

    @GET("skip")
    suspend fun skip(
        @Query("index") index: Int = 0,
        @Query("filename") filename: String? = null
    ): Response<PrintResult>

    /**
     * When count is null it is left out of the request.
     */
    @GET("skippedRecover")
    suspend fun recoverSkippedFile(
        @Query("filename") filename: String,
        @Query("count") count: Int? = null
    ): Response<Map<String, Any>>

    @GET("total")
    suspend fun getTotal(): Response<TotalPhotos>

    @GET("operated")
    suspend fun getOperated(): Response<List<OperatedFile>>

    @GET("sync")
    suspend fun sync(): Response<Map<String, Any>>
}
