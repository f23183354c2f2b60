package com.torvotra.instantprint.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.torvotra.instantprint.data.remote.BatchStatusRequest
import com.torvotra.instantprint.data.remote.PhotoLiveApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow

// Helpers that find which cloud photos are still present for a set of items, and
// that move photos to the recycle bin in batches.
class PhotoLiveViewModel(application: Application) : AndroidViewModel(application) {
    private val _toastMessage = MutableStateFlow<String?>(null)

    private suspend fun currentCloudPhotoIds(token: String, albumId: Int, items: List<PhotoLiveItem>): Map<String, Long> {
        val remoteIds = items.map { it.remotePhotoId }
        val states = fetchCloudPhotoStates(token, albumId, remoteIds)
        return items.mapNotNull { item ->
            val state = states[item.remotePhotoId]?.takeIf { !it.gone }
            val photoId = state?.photoId ?: return@mapNotNull null
            item.id to photoId
        }.toMap()
    }

    // Stops at the first rejected batch and returns the ids moved so far.
    private suspend fun moveToRecycleBin(token: String, albumId: Int, ids: List<Long>): Set<Long> {
        val affected = mutableSetOf<Long>()
        return try {
            // Duplicates go first, then 500 ids per request, so 1200 ids make batches of 500, 500
            // and 200.
            ids.distinct().chunked(500).forEach { chunk ->
                val response = PhotoLiveApi.api.batchStatus("Bearer $token", albumId, BatchStatusRequest(chunk, "deleted"))
                val body = response.body()
                if (!response.isSuccessful || body == null || body.code != 0) {
                    _toastMessage.value = body?.msg ?: "移入回收站失败"
                    return affected
                }
                val data = body.data as? Map<*, *>
                val deleted = (data?.get("deleted_ids") as? List<*>)?.mapNotNull { (it as? Number)?.toLong() }
                // Only ids from this chunk count. Without a deleted_ids list, the whole chunk
                // counts only when "affected" equals its size, so a partial count adds nothing.
                if (deleted != null) affected += deleted.filter(chunk::contains)
                else if ((data?.get("affected") as? Number)?.toInt() == chunk.size) affected += chunk
            }
            affected
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // Ids moved by earlier batches are still returned.
            _toastMessage.value = "部分照片未能移入回收站，请刷新后重试"
            affected
        }
    }
}
