package com.torvotra.instantprint.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torvotra.instantprint.data.local.LocalStorage
import com.torvotra.instantprint.data.local.PhotoLiveDurableStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject
import retrofit2.HttpException
import retrofit2.Response
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

class PhotoLiveViewModel(
    application: Application,
) : AndroidViewModel(application) {
    companion object {
        private val PRO_MEMBERSHIPS =
            emptySet<String>()
    }

    private val localStorage = LocalStorage(application)
    private val durableStore = PhotoLiveDurableStore(
        context = application,
        userId = localStorage.getUser()?.id?.toString().orEmpty(),
        cacheDirProvider = localStorage::getPhotoLiveCacheDir,
    )
    private val _selectedAlbumId = MutableStateFlow<Int?>(
        durableStore.loadSelectedAlbumId(),
    )
    private val _items = MutableStateFlow<List<PhotoLiveItem>>(
        durableStore.loadTasks(_selectedAlbumId.value),
    )
    private fun updateItemStatus(id: String, status: PhotoLiveUploadStatus, reason: String?) {
        updateItem(id) {
            if (status == PhotoLiveUploadStatus.FAILED) {
                val kind = classifyFailure(reason)
                // A network-like or unknown failure while the duplicate check is running is
                // reported as a duplicate-check failure.
                val effectiveKind =
                    if (it.phase == UploadPhase.CHECKING &&
                        (kind == UploadFailureKind.NETWORK || kind == UploadFailureKind.UNKNOWN)
                    ) UploadFailureKind.DUPLICATE_CHECK else kind
                // Each failure adds one to the count, and retry is allowed only while the new
                // count is below 5. Failures one to four stay retryable if their kind allows it;
                // the fifth never does.
                val retryCount = it.retryCount + 1
                it.copy(
                    status = status,
                    failureReason = reason,
                    phase = UploadPhase.FAILED,
                    failureKind = effectiveKind,
                    retryable = effectiveKind.isRetryableFailure() && retryCount < 5,
                    retryCount = retryCount,
                )
            } else {
                val terminalOk = status == PhotoLiveUploadStatus.SUCCESS ||
                    status == PhotoLiveUploadStatus.SKIPPED
                it.copy(
                    status = status,
                    failureReason = null,
                    phase = when (status) {
                        // A successful upload still waiting for retouch stays in server processing
                        // instead of being shown as displayed.
                        PhotoLiveUploadStatus.SUCCESS -> if (it.awaitingRetouch) {
                            UploadPhase.SERVER_PROCESSING
                        } else {
                            UploadPhase.DISPLAYED
                        }
                        PhotoLiveUploadStatus.SKIPPED -> UploadPhase.DISPLAYED
                        PhotoLiveUploadStatus.FAILED -> UploadPhase.FAILED
                        PhotoLiveUploadStatus.PENDING -> UploadPhase.CACHED
                        PhotoLiveUploadStatus.QUEUED -> UploadPhase.QUEUED
                        PhotoLiveUploadStatus.UPLOADING -> UploadPhase.UPLOADING
                    },
                    failureKind = UploadFailureKind.NONE,
                    retryable = true,
                    retryCount = if (terminalOk) 0 else it.retryCount,
                    duplicateOverride = if (status != PhotoLiveUploadStatus.SUCCESS) it.duplicateOverride else false,
                )
            }
        }
        val albumId = _selectedAlbumId.value
        // The item is read after updateItem runs. It is persisted only when an album is selected
        // and the item exists, and write errors are swallowed.
        val item = _items.value.firstOrNull { it.id == id }
        if (albumId != null && item != null) {
            viewModelScope.launch(Dispatchers.IO) { runCatching { durableStore.updateTask(albumId, item) } }
        }
    }

    private fun updateItemPhase(id: String, phase: UploadPhase) {
        // The session phase is marked before the item's phase changes.
        markSessionPhase(id, phase)
        updateItem(id) { it.copy(phase = phase) }
    }

    // Maps a failure reason text to a failure kind by keyword.
    private fun classifyFailure(reason: String?): UploadFailureKind = when {
        // Branches are checked in order and the first keyword hit wins, so a reason containing
        // both a quota word and a network word is classed as QUOTA. A null reason becomes empty
        // and falls through to UNKNOWN.
        reason.orEmpty().contains("实名") -> UploadFailureKind.REALNAME
        reason.orEmpty().contains("额度") ||
            reason.orEmpty().contains("空间不足") ||
            reason.orEmpty().contains("存储已满") -> UploadFailureKind.QUOTA
        reason.orEmpty().contains("相册已满") || reason.orEmpty().contains("照片数量已达上限") ->
            UploadFailureKind.ALBUM_FULL
        reason.orEmpty().contains("分类已满") || reason.orEmpty().contains("分类数量") ->
            UploadFailureKind.CATEGORY_FULL
        reason.orEmpty().contains("坏片") ||
            reason.orEmpty().contains("损坏") ||
            reason.orEmpty().contains("本地文件") ||
            reason.orEmpty().contains("读取失败") ||
            reason.orEmpty().contains("解码") -> UploadFailureKind.FILE_CORRUPTED
        reason.orEmpty().contains("取消") -> UploadFailureKind.CANCELLED
        reason.orEmpty().contains("网络") ||
            reason.orEmpty().contains("超时") ||
            reason.orEmpty().contains("无法连接") ||
            reason.orEmpty().contains("连接失败") -> UploadFailureKind.NETWORK
        reason.orEmpty().contains("服务端") ||
            reason.orEmpty().contains("服务器") ||
            reason.orEmpty().contains("登录") ||
            reason.orEmpty().contains("权限") -> UploadFailureKind.SERVER
        else -> UploadFailureKind.UNKNOWN
    }

    private fun UploadFailureKind.isRetryableFailure(): Boolean = when (this) {
        UploadFailureKind.NETWORK,
        UploadFailureKind.SERVER,
        UploadFailureKind.DUPLICATE_CHECK,
        UploadFailureKind.UNKNOWN,
        -> true
        UploadFailureKind.QUOTA,
        UploadFailureKind.REALNAME,
        UploadFailureKind.ALBUM_FULL,
        UploadFailureKind.CATEGORY_FULL,
        UploadFailureKind.FILE_CORRUPTED,
        UploadFailureKind.CANCELLED,
        UploadFailureKind.NONE,
        -> false
    }

    fun failureKindLabel(kind: UploadFailureKind): String = when (kind) {
        UploadFailureKind.NETWORK -> "网络问题"
        UploadFailureKind.SERVER -> "服务端异常"
        UploadFailureKind.QUOTA -> "存储额度不足"
        UploadFailureKind.REALNAME -> "未实名认证"
        UploadFailureKind.ALBUM_FULL -> "相册已满"
        UploadFailureKind.CATEGORY_FULL -> "分类已满"
        UploadFailureKind.FILE_CORRUPTED -> "本地文件损坏"
        UploadFailureKind.DUPLICATE_CHECK -> "查重失败"
        UploadFailureKind.CANCELLED -> "已取消"
        UploadFailureKind.UNKNOWN -> "上传失败"
        UploadFailureKind.NONE -> ""
    }

    /**
     * A missing user or remark is checked as an empty string. Example: 25 MiB is 26,214,400 bytes
     * and 10 MiB is 10,485,760 bytes.
     */
    private fun photoUploadLimitBytes(): Long = if ((localStorage.getUser()?.remark ?: "") in PRO_MEMBERSHIPS) {
        25L * 1024L * 1024L
    } else {
        10L * 1024L * 1024L
    }

    private fun parseErrorBodyMsg(resp: Response<*>): String? = try {
        // Any failure to read or parse the body gives null, and so does a missing or blank "msg".
        resp.errorBody()?.string()
            ?.let { JSONObject(it).optString("msg") }
            ?.takeIf { it.isNotBlank() }
    } catch (e: Exception) {
        null
    }

    private fun parseHttpErrorMessage(http: HttpException): String? = try {
        http.response()?.errorBody()?.string()
            ?.let { JSONObject(it).optString("msg") }
            ?.takeIf { it.isNotBlank() }
    } catch (e: Exception) {
        null
    }

    private fun describeUploadFailure(
        backendMsg: String? = null,
        backendCode: Int? = null,
        error: Throwable? = null,
    ): String {
        // A non-blank backend message takes precedence over both the code and the exception.
        if (!backendMsg.isNullOrBlank()) return backendMsg
        when (backendCode) {
            1002 -> return "相册不存在或上传通道已关闭，请返回相册列表重新选择"
            1003 -> return "无权操作此相册，请确认账号权限后重传"
            1007 -> return "上传过于频繁，请稍后再试"
            1008 -> return "云空间不足，请清理或扩容后重传"
            1009 -> return "存储额度不足，请清理或扩容后重传"
            1019 -> return "相册已被删除，请返回相册列表重新选择"
            1087 -> return "照片上传数量已达上限"
        }
        // The timeout, unknown-host and connect cases must come before IOException, because they
        // are subclasses of it.
        return when (error) {
            is SocketTimeoutException -> "网络超时，请检查网络后重传"
            is UnknownHostException, is ConnectException -> "无法连接服务器，请检查网络"
            is IOException -> "网络异常，请检查网络后重传"
            is HttpException -> when (val code = error.code()) {
                401, 403 -> "登录状态已失效或权限不足，请重新登录后重传"
                in 500..599 -> "服务器暂时不可用，请稍后重传"
                else -> "服务端返回异常（$code），请稍后重传"
            }
            // This covers the case with no exception and no known code.
            null -> "上传请求未成功，请稍后重传"
            else -> "上传失败，请稍后重传"
        }
    }
}
