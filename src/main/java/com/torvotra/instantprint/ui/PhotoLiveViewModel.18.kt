package com.torvotra.instantprint.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.torvotra.instantprint.data.local.PhotoLiveDurableStore
import com.torvotra.instantprint.data.remote.CloudPhotoState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

class PhotoLiveViewModel(
    application: Application,
    private val cloudStateCodec: Gson,
    val durableStore: PhotoLiveDurableStore
) : AndroidViewModel(application) {

    companion object

    /**
     * Loads every album's item list from app-specific external storage on the IO dispatcher. It
     * fills gaps from the durable store, overlays saved upload-task states, publishes the result
     * on the main thread and writes the files back only when something changed.
     */
    private fun loadItemsFromFile() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val context = getApplication<Application>()
                // Without external storage, or if the directory cannot be listed, the coroutine
                // returns without publishing anything.
                val itemsDir = context.getExternalFilesDir(null) ?: return@launch
                val files = itemsDir.listFiles { file ->
                    file.isFile && file.name.startsWith("photo_live_items_") && file.name.endsWith(".json")
                } ?: return@launch
                // 收集各 album 的条目，并逐个 album 去重
                var didUpdateStarRatings = false
                var didDedupeItems = false
                val rawResults = mutableMapOf<Int, List<PhotoLiveItem>>()
                for (file in files) {
                    // The album id comes from the file name, e.g. "photo_live_items_42.json" gives
                    // 42; names without a numeric id are skipped.
                    val albumId = file.name.removePrefix("photo_live_items_").removeSuffix(".json").toIntOrNull() ?: continue
                    val text = file.readText()
                    // A blank file leaves its album out of rawResults, so the durable store may
                    // fill it later. A file that is not a JSON array throws to the outer catch and
                    // ends the whole load.
                    if (text.isBlank()) continue
                    val array = JSONArray(text)
                    val items = ArrayList<PhotoLiveItem>()
                    val ratingCache = HashMap<String, Int>()
                    for (i in 0 until array.length()) {
                        val obj = array.getJSONObject(i)
                        val itemId = obj.optString("id")
                        // This first pass reads a rating from the image only for items with an id
                        // and no stored rating. An unreadable uri counts as 0.
                        if (itemId.isNotEmpty() && obj.optInt("starRating", 0) == 0) {
                            val uriString = obj.optString("uri")
                            if (uriString.isNotEmpty()) {
                                val rating = runCatching { readStarRating(Uri.parse(uriString)) }.getOrDefault(0)
                                if (rating in 1..5) {
                                    ratingCache[itemId] = rating
                                    didUpdateStarRatings = true
                                }
                            }
                        }
                    }
                    // status 无法解析时兜底为 PENDING。
                    for (i in 0 until array.length()) {
                        // This second pass builds the items and takes ratings found in the first
                        // pass over the stored values.
                        val obj = array.getJSONObject(i)
                        val status = runCatching {
                            PhotoLiveUploadStatus.valueOf(obj.optString("status", "PENDING"))
                        }.getOrDefault(PhotoLiveUploadStatus.PENDING)
                        val id = obj.optString("id")
                        val uri = obj.optString("uri")
                        val filename = obj.optString("filename")
                        val sizeBytes = obj.optLong("size", 0L)
                        val contentType = obj.optString("contentType", "image/jpeg")
                        val width = obj.optInt("width", 0)
                        val height = obj.optInt("height", 0)
                        // 没有有效的 dateTaken 时，从本地 uri 重新解析拍摄时间。
                        val dateTaken = obj.optLong("dateTaken", 0L).takeIf { it > 0L }
                            ?: resolveLocalTakenTime(context, obj.optString("uri"))
                        // An explicit JSON null gives a null category rather than 0.
                        val uploadCategoryId = if (obj.has("uploadCategoryId") && !obj.isNull("uploadCategoryId")) {
                            obj.optInt("uploadCategoryId")
                        } else {
                            null
                        }
                        // When "uploadCategoryLocked" is absent, the key merely being present
                        // counts as an override, even if its value is null.
                        val hasUploadCategoryOverride = obj.optBoolean(
                            "uploadCategoryLocked",
                            obj.has("uploadCategoryId")
                        )
                        // SUCCESS / SKIPPED / FAILED 保持原状态，其余归为 PENDING。
                        val normalizedStatus = when (status) {
                            PhotoLiveUploadStatus.SUCCESS -> PhotoLiveUploadStatus.SUCCESS
                            PhotoLiveUploadStatus.SKIPPED -> PhotoLiveUploadStatus.SKIPPED
                            PhotoLiveUploadStatus.FAILED -> PhotoLiveUploadStatus.FAILED
                            else -> PhotoLiveUploadStatus.PENDING
                        }
                        val remotePhotoId = obj.optLong("remotePhotoId", 0L)
                        val progress = obj.optInt("progress", 0)
                        val revoked = obj.optBoolean("revoked", false)
                        // A stored rating outside 1..5 becomes 0.
                        val starRating = ratingCache[obj.optString("id")] ?: obj.optInt("starRating", 0).let {
                            if (it in 1..5) it else 0
                        }
                        val isProtected = obj.optBoolean("isProtected", false)
                        val isCorrupted = obj.optBoolean("isCorrupted", false)
                        val phase = runCatching {
                            UploadPhase.valueOf(obj.optString("phase", UploadPhase.CACHED.name))
                        }.getOrDefault(UploadPhase.CACHED)
                        val failureKind = runCatching {
                            UploadFailureKind.valueOf(obj.optString("failureKind", UploadFailureKind.NONE.name))
                        }.getOrDefault(UploadFailureKind.NONE)
                        val retryable = obj.optBoolean("retryable", true)
                        val retryCount = obj.optInt("retryCount", 0)
                        // Blank strings are kept as null so later checks need only test for null.
                        val resumeCrc64 = obj.optString("crc64").takeIf { it.isNotBlank() }
                        val duplicateOverride = obj.optBoolean("duplicateOverride", false)
                        val failReason = obj.optString("failReason").takeIf { it.isNotBlank() }
                        val awaitingRetouch = obj.optBoolean("awaitingRetouch", false)
                        val remoteHidden = obj.optBoolean("remoteHidden", false)
                        val remoteShowUrl = obj.optString("remoteShowUrl").takeIf { it.isNotBlank() }
                        val cloudStateObj = obj.optJSONObject("cloudState")
                        val cloudState = cloudStateObj?.let {
                            // An undecodable cloudState becomes null and does not drop the item.
                            runCatching { cloudStateCodec.fromJson(it.toString(), CloudPhotoState::class.java) }.getOrNull()
                        }
                        items.add(
                            PhotoLiveItem(
                                id = id,
                                uri = uri,
                                filename = filename,
                                sizeBytes = sizeBytes,
                                contentType = contentType,
                                width = width,
                                height = height,
                                dateTaken = dateTaken,
                                uploadCategoryId = uploadCategoryId,
                                hasUploadCategoryOverride = hasUploadCategoryOverride,
                                status = normalizedStatus,
                                remotePhotoId = remotePhotoId,
                                progress = progress,
                                revoked = revoked,
                                isAnimating = false,
                                starRating = starRating,
                                isProtected = isProtected,
                                isCorrupted = isCorrupted,
                                cloudState = cloudState,
                                remoteShowUrl = remoteShowUrl,
                                remoteHidden = remoteHidden,
                                awaitingRetouch = awaitingRetouch,
                                failReason = failReason,
                                phase = phase,
                                failureKind = failureKind,
                                retryable = retryable,
                                retryCount = retryCount,
                                resumeCrc64 = resumeCrc64,
                                duplicateOverride = duplicateOverride
                            )
                        )
                    }
                    val deduped = dedupeItems(items)
                    // A shorter list after dedupe marks the files for rewriting.
                    if (deduped.size != items.size) {
                        didDedupeItems = true
                    }
                    rawResults[albumId] = deduped
                }
                // Durable cache 兜底：文件优先，DB 只补文件没覆盖的非空 album
                val dbAlbums = runCatching { durableStore.loadAllCachedPhotoItems() }.getOrDefault(emptyMap())
                var dbFilled = false
                for ((albumId, items) in dbAlbums) {
                    // File data always wins. An album whose file held "[]" is still present here,
                    // so the store does not fill it.
                    if (rawResults.containsKey(albumId) || items.isEmpty()) continue
                    rawResults[albumId] = dedupeItems(items)
                    dbFilled = true
                }
                // 把 upload_task 状态叠回 items。
                // 仅对非 SUCCESS/SKIPPED 视为可修正；已是终态的项不动。
                val taskStateDirty = mutableSetOf<Int>()
                rawResults.entries.forEach { (albumId, items) ->
                    if (items.isEmpty()) return@forEach
                    val tasks = runCatching { durableStore.loadTaskStates(albumId) }.getOrDefault(emptyMap())
                    if (tasks.isEmpty()) return@forEach
                    var changed = false
                    val updated = items.map { item ->
                        if (item.status == PhotoLiveUploadStatus.SUCCESS || item.status == PhotoLiveUploadStatus.SKIPPED) return@map item
                        val task = tasks[item.id] ?: return@map item
                        when (task.status) {
                            "SKIPPED" -> {
                                changed = true
                                item.copy(
                                    status = PhotoLiveUploadStatus.SKIPPED,
                                    progress = 100,
                                    failReason = null,
                                    phase = UploadPhase.DISPLAYED
                                )
                            }
                            "SUCCESS" -> {
                                changed = true
                                item.copy(
                                    status = PhotoLiveUploadStatus.SUCCESS,
                                    remotePhotoId = maxOf(item.remotePhotoId, task.remotePhotoId),
                                    progress = 100,
                                    failReason = null,
                                    phase = UploadPhase.DISPLAYED
                                )
                            }
                            "FAILED" -> {
                                changed = true
                                val failureKind = runCatching {
                                    UploadFailureKind.valueOf(task.failureKind)
                                }.getOrDefault(UploadFailureKind.UNKNOWN)
                                val retryable = task.retryable
                                val phase = runCatching {
                                    UploadPhase.valueOf(task.phase)
                                }.getOrDefault(UploadPhase.FAILED)
                                item.copy(
                                    status = PhotoLiveUploadStatus.FAILED,
                                    failReason = task.errorMsg ?: "上次上传失败，请重试",
                                    phase = phase,
                                    failureKind = failureKind,
                                    retryable = retryable
                                )
                            }
                            "QUEUED", "UPLOADING" -> {
                                // Any QUEUED or UPLOADING task marks the album dirty, even when
                                // the resulting item matches the old one.
                                changed = true
                                // 按 checkpoint 状态修复：
                                // - UPLOADED / CONFIRMING：标 FAILED，可重试
                                // - UPLOADING：重置 QUEUED 续传
                                // - CONFIRMED：标 SUCCESS
                                // - 其余：重置 QUEUED
                                when (task.checkpointState) {
                                    "UPLOADED" -> item.copy(
                                        status = PhotoLiveUploadStatus.FAILED,
                                        failReason = "上次已直传到 OSS 但未确认，请重试（会自动查重）",
                                        phase = UploadPhase.FAILED,
                                        failureKind = UploadFailureKind.UNKNOWN,
                                        retryable = true
                                    )
                                    "UPLOADING" -> item.copy(
                                        status = PhotoLiveUploadStatus.QUEUED,
                                        progress = 0,
                                        failReason = "上次上传中途被中断，已保留缓存，可继续上传",
                                        phase = UploadPhase.QUEUED
                                    )
                                    "CONFIRMING" -> item.copy(
                                        status = PhotoLiveUploadStatus.FAILED,
                                        failReason = "上次确认上传时被中断，请重试（会自动查重）",
                                        phase = UploadPhase.FAILED,
                                        failureKind = UploadFailureKind.UNKNOWN,
                                        retryable = true
                                    )
                                    "CONFIRMED" -> item.copy(
                                        status = PhotoLiveUploadStatus.SUCCESS,
                                        remotePhotoId = maxOf(item.remotePhotoId, task.remotePhotoId),
                                        progress = 100,
                                        failReason = null,
                                        phase = if (item.awaitingRetouch) UploadPhase.SERVER_PROCESSING else UploadPhase.DISPLAYED
                                    )
                                    else -> item.copy(
                                        status = PhotoLiveUploadStatus.QUEUED,
                                        progress = 0,
                                        failReason = "上次上传未完成，已保留缓存，进入本相册后会继续",
                                        phase = UploadPhase.QUEUED
                                    )
                                }
                            }
                            else -> item // PENDING/unknown 保持
                        }
                    }
                    // Items are deduped again because the overlay may have changed fields that
                    // dedupe compares.
                    rawResults[albumId] = dedupeItems(updated)
                    if (changed) {
                        taskStateDirty += albumId
                    }
                }
                // Publishing happens on Main before any file is written, so the UI does not wait
                // on disk I/O.
                withContext(Dispatchers.Main) {
                    publishLoadedItems(rawResults)
                }
                // 星级、去重、DB 兜底或任务状态有变化时，把非空 album 回写到文件；
                // 没有需补持久化的变化时直接跳过，避免不必要的写入。
                if (didUpdateStarRatings || didDedupeItems || dbFilled || taskStateDirty.isNotEmpty()) {
                    // Once any flag is set, every non-empty album is rewritten, not only the ones
                    // that changed.
                    for ((albumId, items) in rawResults) {
                        if (items.isNotEmpty()) {
                            saveItemsToFile(albumId)
                        }
                    }
                }
            } catch (e: Exception) { }
        }
    }

}
