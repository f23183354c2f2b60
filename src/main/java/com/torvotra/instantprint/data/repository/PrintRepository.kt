/*
 * Talks to the desktop print service on the LAN through an ApiService built by updateBaseUrl.
 * Every request goes through the private call helper, which runs on Dispatchers.IO and turns the
 * Retrofit response into a Result. Public methods then narrow that Result to a Result, a nullable
 * value, a Boolean or nothing. The file list also records when the phone first saw each filename,
 * and previews go through CacheManager.imageCache unless forced.
 */
package com.torvotra.instantprint.data.repository

import com.torvotra.instantprint.data.cache.CacheManager
import com.torvotra.instantprint.data.model.PrintPreview
import com.torvotra.instantprint.data.model.PrintResult
import com.torvotra.instantprint.data.model.TotalPhotos
import com.torvotra.instantprint.data.model.FileInfo
import com.torvotra.instantprint.data.remote.ApiService
import com.torvotra.instantprint.data.remote.NetworkClient
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Response

/**
 * 打印仓库：电脑端打印服务（局域网）的客户端
 * 职责：文件列表、预览、打印、打印设置与模式、会员状态等请求；
 * updateBaseUrl 之前 apiService 为 null，所有请求按失败返回。
 */
class PrintRepository {

    /**
     * This is replaced on each updateBaseUrl and is only set here. While it is null, call fails
     * with 未连接电脑.
     */
    internal var apiService: ApiService? = null
        private set

    /** 文件名 → 手机端首次在列表中看到它的时间（毫秒） */
    private val photoTimes = ConcurrentHashMap<String, Long>()

    fun updateBaseUrl(baseUrl: String) {
        // Requests already in flight keep the ApiService they read when they started. Only later
        // calls use the new one.
        apiService = NetworkClient.getApiService(baseUrl)
    }

    /** 总数、列表版本号与校验值 */
    suspend fun getTotal(): Result<TotalPhotos> = call { it.getTotal() }

    /** 文件名列表；失败返回 null */
    suspend fun getFilelist(): List<String>? = fileList()?.map { it.filename }?.also { names ->
        val now = System.currentTimeMillis()
        // putIfAbsent keeps the first time a name was seen: a name first listed at t=1000 and
        // again at t=5000 keeps 1000. Names that later leave the list are never removed.
        names.forEach { photoTimes.putIfAbsent(it, now) }
    }

    /** 文件名 → 人脸数；失败返回 null */
    suspend fun getFileListWithFaceCount(): Map<String, Int>? =
        fileList()?.associate { it.filename to it.faceCount }

    /** 各文件最近一次随列表同步到手机的时间 */
    fun getLastPhotoTimes(): Map<String, Long> = HashMap(photoTimes)

    /**
     * 获取预览图 (根据索引)：force=false 时先查缓存，请求成功后放入缓存
     */
    suspend fun getPrintPreview(index: Int, force: Boolean = false): Result<PrintPreview> {
        // A cached preview returns success without a network call. force=true skips this lookup
        // but still refreshes the cache on success.
        if (!force) CacheManager.imageCache.getPreview(index)?.let { return Result.success(it) }
        return call { it.getPrintPreview(index) }.onSuccess { CacheManager.imageCache.putPreview(index, it) }
    }

    /** 按文件名打印 count 张 */
    suspend fun printByFilename(filename: String, count: Int): Result<PrintResult> =
        call { it.print(filename = filename, count = count) }.mapCatching { r ->
            if (!r.success) throw Exception(r.message.ifBlank { "打印失败" })
            r
        }

    suspend fun memberStatus(): Result<Map<String, Any>> = call { it.memberStatus() }

    suspend fun notifyDisconnect() {
        // The Result is discarded, so failures, including not being connected, are silent.
        call { it.notifyDisconnect() }
    }

    suspend fun reportPhoneCount(count: Int) {
        call { it.reportPhoneCount(count) }
    }

    /** 电脑端打印模式：true = 安静打印，false = 面板打印；未知为 null */
    suspend fun getPrintMode(): Boolean? = call { it.getPrintMode() }.getOrNull()?.get("quiet") as? Boolean

    /**
     * True means only that a 2xx reply came back with a body. The body's content is not checked.
     */
    suspend fun setPrintMode(quiet: Boolean): Boolean = call { it.setPrintMode(quiet) }.isSuccess

    suspend fun getPrintSettings(): Map<String, Any>? = call { it.getPrintSettings() }.getOrNull()

    suspend fun setPrintSettings(
        method: String? = null,
        paperSize: String? = null,
        template: String? = null,
        requestId: String? = null,
        templateId: String? = null,
        orientation: String? = null
    ): Map<String, Any>? =
        call { it.setPrintSettings(method, paperSize, template, requestId, templateId, orientation) }.getOrNull()

    /** 设置打印方式，requestId 由电脑端在 ack 中回传 */
    suspend fun setPrintMethod(methodKey: String, requestId: String): Map<String, Any>? =
        setPrintSettings(method = methodKey, requestId = requestId)

    private suspend fun fileList(): List<FileInfo>? = call { it.getFileList() }.getOrNull()

    /** HTTP 2xx 且有响应体才算成功；取消照常抛出 */
    private suspend fun <T> call(request: suspend (ApiService) -> Response<T>): Result<T> = withContext(Dispatchers.IO) {
        try {
            val api = apiService ?: throw IllegalStateException("未连接电脑")
            val response = request(api)
            val body = response.body()
            // A 2xx reply with no body still fails. For example, HTTP 204 is reported as HTTP 204.
            if (response.isSuccessful && body != null) Result.success(body)
            else Result.failure(Exception("HTTP ${response.code()}"))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
