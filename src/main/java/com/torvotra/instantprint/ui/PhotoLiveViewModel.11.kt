package com.torvotra.instantprint.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torvotra.instantprint.data.remote.BatchStatusRequest
import com.torvotra.instantprint.data.remote.PhotoLiveApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class PhotoLiveViewModel(application: Application) : AndroidViewModel(application) {

    private val _items = MutableStateFlow<List<PhotoLiveItem>>(emptyList())
    private val items: StateFlow<List<PhotoLiveItem>> = _items

    private val _selectedAlbumId = MutableStateFlow<Int?>(null)
    private var cloudWriteEpoch = 0L

    internal val _toastMessage = MutableStateFlow<String?>(null)

    /**
     * Changes the share-page visibility of the selected photos: checks the selection, asks the
     * server for the current states, updates them in batches and reports the result.
     */
    fun setItemsVisibility(
        items: List<PhotoLiveItem>,
        hide: Boolean,
        onDone: ((Int, Int, String?) -> Unit)?,
    ) {
        // Filtered items are counted as ignored and passed as the second callback value on every
        // path, including failures.
        val actionableItems = items.filter { canChangeShareVisibility(it, hide) }
        val ignoredCount = items.size - actionableItems.size
        if (actionableItems.isEmpty()) {
            val message = if (hide) "选中的照片没有可隐藏的照片" else "选中的照片暂时无法恢复显示"
            _toastMessage.value = message
            onDone?.invoke(0, ignoredCount, message)
            return
        }

        val token = authToken ?: run {
            _toastMessage.value = "未登录，请先登录"
            onDone?.invoke(0, ignoredCount, "未登录")
            return
        }
        val albumId = _selectedAlbumId.value ?: run {
            _toastMessage.value = "请先选择相册"
            onDone?.invoke(0, ignoredCount, "未选择相册")
            return
        }

        viewModelScope.launch {
            cloudWriteEpoch++
            var success = false
            var appliedCount = 0
            try {
                // Decisions use freshly fetched server states rather than local ones, so the local
                // copy may be out of date.
                val latestStates = fetchCloudPhotoStates(
                    token = token,
                    albumId = albumId,
                    ids = actionableItems.map { it.remotePhotoId },
                )
                // Skip photos that are gone, already in the requested state or still processing.
                val photoIds = actionableItems
                    .mapNotNull { item ->
                        latestStates[item.remotePhotoId]
                            ?.takeUnless { it.gone }
                            ?.takeUnless { if (hide) it.status == "hidden" else it.status != "hidden" || it.awaitingProcessing }
                            ?.photoId
                    }
                    .distinct()

                // For example, 1,201 ids become three requests of 500, 500 and 201. If a later
                // chunk fails, earlier chunks stay applied; the catch block resyncs to show what
                // actually changed.
                photoIds.chunked(500).forEach { chunk ->
                    val resp = PhotoLiveApi.api.batchStatus(
                        "Bearer $token",
                        albumId,
                        BatchStatusRequest(
                            chunk,
                            if (hide) "hidden" else "show",
                        ),
                    )
                    val body = resp.body()
                    // A non-2xx response, a missing body or a nonzero code all fail the whole
                    // operation.
                    if (!resp.isSuccessful || body == null || body.code != 0) {
                        throw IllegalStateException(body?.msg ?: "更新分享页显示失败")
                    }
                }
                cloudWriteEpoch++
                success = syncCloudPhotoStates(albumId)
                val affectedIds = actionableItems.map { it.id }.toSet()
                // Only items whose resynced state matches the target count as applied. If the sync
                // fails, every item counts as unconfirmed.
                appliedCount = if (success) _items.value.count { item ->
                    item.id in affectedIds &&
                        item.cloudState?.let { state ->
                            !state.gone && if (hide) state.status == "hidden" else state.visible
                        } == true
                } else 0
                // For example, 10 actionable items with 7 confirmed give "3 张未确认".
                val failed = actionableItems.size - appliedCount
                val action = if (hide) "隐藏" else "恢复显示"
                val message = buildString {
                    append("已")
                    append(action)
                    append(" ")
                    append(appliedCount)
                    append(" 张")
                    if (failed > 0) {
                        append("，")
                        append(failed)
                        append(" 张未确认，请刷新后查看")
                    }
                }
                _toastMessage.value = message
                // The message is passed only when some items are unconfirmed; null means all
                // succeeded.
                onDone?.invoke(appliedCount, ignoredCount, message.takeIf { failed > 0 })
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a cleared scope does not trigger a resync or a
                // failure toast.
                throw e
            } catch (e: Exception) {
                cloudWriteEpoch++
                syncCloudPhotoStates(albumId)
                val message = "更新分享页显示失败：${friendlyNetworkError(e)}"
                _toastMessage.value = message
                onDone?.invoke(0, ignoredCount, message)
            }
        }
    }
}
