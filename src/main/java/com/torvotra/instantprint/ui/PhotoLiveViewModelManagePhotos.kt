/*
 * Changes the status of managed photos on the server and reports the result as a toast. Targets
 * are sent in chunks of at most 500 with a Bearer token, and the affected counts are added up. The
 * finally block always reloads the manage list with the current status and category filters, even
 * after an error, an early return or cancellation.
 */
package com.torvotra.instantprint.ui

import com.torvotra.instantprint.data.remote.BatchStatusRequest
import com.torvotra.instantprint.data.remote.PhotoLiveApi
import java.util.concurrent.CancellationException

/**
 * 将变更 ID 分批（每批 ≤ 500 条）发给服务端，汇总变更数量后提示，最后刷新管理列表。
 */
internal suspend fun PhotoLiveViewModel.runManagePhotosStatusUpdate(
    targets: List<Long>,
    token: String,
    albumId: Int,
    toStatus: String,
    photoIds: List<Long>
) {
    var totalAffected = 0
    try {
        val auth = "Bearer $token"
        for (batch in targets.chunked(500)) {
            val resp = PhotoLiveApi.api.batchStatus(
                auth, albumId, BatchStatusRequest(batch, toStatus)
            )
            val body = resp.body()
            // On the first failed batch, later batches are not sent and the error message is
            // shown instead of the summary.
            if (!resp.isSuccessful || body == null || body.code != 0) {
                _toastMessage.value = body?.msg ?: "操作失败"
                return
            }
            val data = body.data as? Map<*, *>
            // A missing or non-numeric affected value counts as 0.
            totalAffected += (data?.get("affected") as? Number)?.toInt() ?: 0
        }
        val verbText = when (toStatus) {
            "hidden" -> "隐藏"
            "restore" -> "恢复到隐藏列表"
            else -> "恢复显示"
        }
        // Uses distinct photoIds, not targets. For example, 10 distinct IDs with 7 affected shows
        // "3 张未变更".
        val skipped = photoIds.distinct().size - totalAffected
        _toastMessage.value = "已$verbText $totalAffected 张" + if (skipped > 0) "，$skipped 张未变更" else ""
    } catch (e: CancellationException) {
        throw e   // 协程被取消时原样向上抛出
    } catch (e: Exception) {
        _toastMessage.value = "操作失败：" + friendlyNetworkError(e)
    } finally {
        loadManagePhotos(
            albumId,
            _managePhotoStatus.value,
            _manageCategoryFilter.value
        )
    }
}
