/*
 * Extension functions on PhotoLiveViewModel that load and save 青桉云修 data: remaining counts,
 * presets for both modes, and the per-album config. Each one reads authToken first and returns
 * without doing anything if it is null. Each then launches on viewModelScope with Dispatchers.IO
 * and sends the token as a Bearer header. A call succeeds only when the HTTP response succeeds,
 * the body is present and body.code is 0. Results are written to the view model's
 * underscore-prefixed state. Album loads and saves switch to Main and drop their result if the
 * selected album or token changed meanwhile.
 */
package com.torvotra.instantprint.ui

import androidx.lifecycle.viewModelScope
import com.torvotra.instantprint.data.remote.AlbumCloudRetouchConfig
import com.torvotra.instantprint.data.remote.AlbumUpdateRequest
import com.torvotra.instantprint.data.remote.CloudRetouchApi
import com.torvotra.instantprint.data.remote.CloudRetouchPreset
import com.torvotra.instantprint.data.remote.PhotoLiveApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// 青桉云修：剩余次数、预设以及相册级配置的加载/保存

fun PhotoLiveViewModel.loadCloudRetouchCounts() {
    // With no token, no request is made and the loading flag is never raised.
    val token = authToken ?: return
    viewModelScope.launch(Dispatchers.IO) {
        _cloudRetouchCountsLoading.value = true
        try {
            val response = CloudRetouchApi.api.counts("Bearer $token")
            val body = response.body()
            if (response.isSuccessful && body != null && body.code == 0 && body.data != null) {
                _cloudRetouchCounts.value = body.data
            } else {
                // Prefers the server's msg; the fixed text is used only when the body is missing
                // or has no msg.
                _toastMessage.value = body?.msg ?: "青桉云修剩余次数加载失败"
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being shown as a network
            // error; kotlinx's CancellationException is this same JVM type.
            throw e
        } catch (e: Exception) {
            _toastMessage.value = "青桉云修剩余次数加载失败：${friendlyNetworkError(e)}"
        } finally {
            // Cleared in finally so the flag drops after success, failure or cancellation alike.
            _cloudRetouchCountsLoading.value = false
        }
    }
}

fun PhotoLiveViewModel.loadCloudRetouchPresets(mode: String) {
    val token = authToken ?: return
    viewModelScope.launch(Dispatchers.IO) {
        try {
            // 快速+专业两种模式的预设都拉下来，当前模式的排在前面
            val modes = if (mode == "pro") listOf("pro", "quick") else listOf("quick", "pro")
            val collected = mutableListOf<CloudRetouchPreset>()
            for (m in modes) {
                val response = CloudRetouchApi.api.presets("Bearer $token", m)
                val body = response.body()
                if (response.isSuccessful && body != null && body.code == 0) {
                    // A mode that answers with a non-zero code adds nothing, so the list may hold
                    // only one mode's presets.
                    body.data?.presets?.let { collected.addAll(it) }
                }
            }
            // The whole list is replaced, even with an empty one. If either request throws,
            // nothing is assigned and the previous presets remain.
            _cloudRetouchPresets.value = collected
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // 预设读取失败时忽略，保持原值
        }
    }
}

/**
 * 加载当前相册的青桉云修配置（开关/模式/档位/参数 JSON），同时同步相册的手动修图开关。
 * 数据取自 album_detail 接口；若返回时所选相册或登录已变化，则丢弃结果。
 */
fun PhotoLiveViewModel.loadAlbumCloudRetouch(albumId: Int) {
    val token = authToken ?: return
    viewModelScope.launch(Dispatchers.IO) {
        try {
            val response = PhotoLiveApi.api.albumDetail("Bearer $token", albumId)
            val body = response.body()
            val detail = body?.data
            if (response.isSuccessful && body != null && body.code == 0 && detail != null) {
                withContext(Dispatchers.Main) {
                    // Guards against a slow response for an album the user already left, or for a
                    // session whose token changed.
                    if (selectedAlbumId.value == albumId && authToken == token) {
                        applyAlbumManualRetouch(detail.manualRetouchEnabled == 1)
                        val preset = detail.cloudRetouchPreset
                        // Normalises server values: any mode except "pro" becomes "quick", and a
                        // null or unrecognised preset becomes "natural".
                        _albumCloudRetouch.value = AlbumCloudRetouchConfig(
                            enabled = detail.cloudRetouchEnabled == 1,
                            mode = if (detail.cloudRetouchMode == "pro") "pro" else "quick",
                            preset = when (preset) {
                                "delicate", "standard", "custom" -> preset
                                else -> "natural"
                            },
                            paramsJson = detail.cloudRetouchParams ?: ""
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // 加载失败时静默忽略
        }
    }
}

/**
 * 保存相册级青桉云修配置。通过 PhotoLiveApi.updateAlbum 只传青桉云修的 4 个字段，
 * 其余字段留空。
 */
fun PhotoLiveViewModel.saveCloudRetouchConfig(
    albumId: Int,
    enabled: Boolean,
    mode: String,
    preset: String,
    paramsJson: String,
    onSuccess: () -> Unit = {}
) {
    val token = authToken ?: return
    if (_cloudRetouchSaving.value == true) return
    viewModelScope.launch(Dispatchers.IO) {
        _cloudRetouchSaving.value = true
        try {
            val response = PhotoLiveApi.api.updateAlbum(
                "Bearer $token",
                albumId,
                AlbumUpdateRequest(
                    cloudRetouchEnabled = if (enabled) 1 else 0,
                    cloudRetouchMode = mode,
                    cloudRetouchPreset = preset,
                    // 仅自定义档位才透传 slider 参数 JSON，其余档位不动 params
                    cloudRetouchParams = if (preset == "custom") paramsJson else null
                )
            )
            val body = response.body()
            withContext(Dispatchers.Main) {
                // On a stale result, the toast, the state update and onSuccess are all skipped.
                if (selectedAlbumId.value != albumId || authToken != token) return@withContext
                if (response.isSuccessful && body != null && body.code == 0) {
                    // Local state is built from the arguments sent, not from the response.
                    // Non-custom presets store "" for params, matching the default used when
                    // loading.
                    _albumCloudRetouch.value = AlbumCloudRetouchConfig(
                        enabled = enabled,
                        mode = if (mode == "pro") "pro" else "quick",
                        preset = preset,
                        paramsJson = if (preset == "custom") paramsJson else ""
                    )
                    // 用返回的最新 album 同步一下管理态缓存，保持一致
                    body.data?.let { _manageAlbumDetail.value = it }
                    _toastMessage.value = "青桉云修配置已保存"
                    // Called on Main and only after a confirmed save.
                    onSuccess()
                } else {
                    _toastMessage.value = body?.msg ?: "青桉云修配置保存失败"
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Thrown errors still toast even if the album selection changed.
            _toastMessage.value = "青桉云修配置保存失败：${friendlyNetworkError(e)}"
        } finally {
            // Resets the guard checked before launch, so another save can start.
            _cloudRetouchSaving.value = false
        }
    }
}
