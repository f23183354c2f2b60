package com.torvotra.instantprint.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.torvotra.instantprint.data.local.PhotoPendingConfirmStore
import com.torvotra.instantprint.data.remote.RetrofitClient
import com.torvotra.instantprint.data.remote.UploadConfirmItem
import com.torvotra.instantprint.data.remote.UploadConfirmRequest
import com.torvotra.instantprint.util.AppLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PhotoLiveViewModel(application: Application) : AndroidViewModel(application) {
    // 上传请求的代际，避免旧请求覆盖新相册或新登录态的状态。
    private var uploadRequestEpoch = 0L

    private val _selectedAlbumId = MutableStateFlow(PhotoLivePreferences.selectedAlbumId(application))

    private val _items = MutableStateFlow(PhotoLivePreferences.loadItems(application, _selectedAlbumId.value))

    private val _isUploading = MutableStateFlow(false)

    private val _toastMessage = MutableStateFlow("")

    private val pendingConfirmMutex = Mutex()
    private var pendingConfirmIds = emptySet<String>()

    // 重新登记已上传但尚未确认的照片；相册、登录态或请求代际变化以及恢复失败时返回 false。
    private suspend fun recoverPendingConfirms(albumId: Int, token: String): Boolean = pendingConfirmMutex.withLock {
        val startEpoch = uploadRequestEpoch
        if (_selectedAlbumId.value != albumId || authToken != token) return@withLock false
        val context = getApplication<Application>()
        try {
            // 待确认记录是已上传但尚未确认登记的照片；先把它们展示为待确认。
            val pending = withContext(Dispatchers.IO) { PhotoPendingConfirmStore(context).load(albumId) }
            pendingConfirmIds = pending.map { it.itemId }.toSet()
            // During an active upload only the pending ids are recorded; items are left alone and
            // nothing is confirmed.
            if (_isUploading.value) return@withLock true
            val originalStates = _items.value.map { current ->
                if (current.id in pendingConfirmIds) {
                    current.copy(
                        uploadPhase = UploadPhase.AWAITING_CONFIRMATION,
                        uploadStatus = PhotoLiveUploadStatus.FAILED
                    )
                } else {
                    current
                }
            }
            _items.value = originalStates
            var recovered = 0
            for (record in pending) {
                if (_selectedAlbumId.value != albumId || authToken != token) return@withLock false
                if (startEpoch != uploadRequestEpoch) return@withLock false
                val response = withContext(Dispatchers.IO) {
                    // Each request carries one record, so photos.firstOrNull() and failed[] refer
                    // only to this record.
                    RetrofitClient.api.confirmPhotos(
                        authToken = token,
                        albumId = albumId,
                        request = UploadConfirmRequest(
                            items = listOf(
                                UploadConfirmItem(
                                    objectKey = record.objectKey,
                                    width = record.width,
                                    height = record.height,
                                    byteSize = record.byteSize,
                                    sha256 = record.sha256,
                                    clientLocalId = record.itemId
                                )
                            )
                        )
                    )
                }
                // The confirm call suspends, so album, token and epoch are rechecked afterwards; a
                // response that arrives after any of them has changed is dropped without touching
                // items or the pending store.
                if (_selectedAlbumId.value != albumId || authToken != token || startEpoch != uploadRequestEpoch) return@withLock false
                val success = response.body()
                val data = success?.data
                // Any unusable response stops the loop; this record and all later ones stay in the
                // store and in pendingConfirmIds for a later retry.
                if (!response.isSuccessful || success == null || success.code != 0 || data == null) break
                // failed[] 是每张照片自己的服务端回执；整体请求成功不代表每项都已登记成功。
                // 重复对象通过原因码 duplicate 识别。
                val failure = data.failed.firstOrNull { it.objectKey == record.objectKey }
                val uploaded = failure?.reason == "duplicate"
                val photo = data.photos.firstOrNull()
                val photoId = photo?.id ?: 0L
                if (failure != null || photoId > 0) {
                    updateItem(record.itemId) { current ->
                        if (uploaded) {
                            current.copy(
                                uploadPhase = UploadPhase.UPLOADED,
                                uploadStatus = PhotoLiveUploadStatus.UPLOADED
                            )
                        } else {
                            val idle = current.copyForAlbumBinding()
                            idle.copy(uploadedPhotoId = photoId)
                        }
                    }
                    saveItemsNow(albumId)
                    // The record is removed only after the item state is saved, so a crash in
                    // between leaves it to be confirmed again rather than lost.
                    withContext(Dispatchers.IO) { PhotoPendingConfirmStore(context).remove(albumId, record) }
                    pendingConfirmIds = pendingConfirmIds - record.itemId
                    // Duplicates count as uploaded but are not added to the album count.
                    if (failure == null) {
                        recovered += 1
                    }
                } else {
                    // No failure entry and no positive photo id means the outcome is unknown, so
                    // the record is kept and recovery stops.
                    break
                }
            }
            if (recovered > 0) {
                refreshAlbumPhotoCount(albumId, recovered)
                _toastMessage.value = "已补登记 $recovered 张照片"
            }
            true
        } catch (error: CancellationException) {
            throw error
        } catch (e: Exception) {
            AppLogger.e("恢复上传确认失败：${e.message}")
            _toastMessage.value = "上传恢复尚未完成，请检查网络和存储后重试"
            false
        }
    }

}
