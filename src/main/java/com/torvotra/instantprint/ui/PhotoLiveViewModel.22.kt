package com.torvotra.instantprint.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torvotra.instantprint.data.remote.AlbumPhoto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withPermit

class PhotoLiveViewModel(application: Application) : AndroidViewModel(application) {

    internal val _toastMessage = MutableStateFlow<String?>(null)
    internal val _managePhotos = MutableStateFlow<List<AlbumPhoto>>(emptyList())
    internal val _managePhotoStatus = MutableStateFlow<String?>(null)
    internal val _manageCategoryFilter = MutableStateFlow<Int?>(null)
    private var reconcileJob: Job? = null

    /** 把云端的处理状态与本地对齐。新一次调用会取消尚未完成的上一次。 */
    fun reconcileServerState(albumId: Int) {
        reconcileJob?.cancel()
        reconcileJob = viewModelScope.launch {
            // 先同步云端照片状态,再补确认待确认的照片。
            syncCloudPhotoStates(albumId)
            // Without a token, only the sync step runs.
            getAuthToken()?.let { token -> recoverPendingConfirms(albumId, token) }
        }
    }

    /** 删除=移入回收站。有照片移走后重载列表,并提示移走与未确认的张数。 */
    fun deleteManagePhotos(albumId: Int, photoIds: List<Long>) {
        if (photoIds.isEmpty()) return
        // Without a token, nothing happens and no toast is shown.
        val token = getAuthToken() ?: return
        viewModelScope.launch {
            try {
                val moved = moveToRecycleBin(token, albumId, photoIds)
                // The reload keeps the current status and category filters.
                if (moved.isNotEmpty()) loadManagePhotos(albumId, _managePhotoStatus.value, _manageCategoryFilter.value)
                // 仅"真移走了"的算成功,未确认被跳过的如实提示,不谎报"已移除"。
                val unconfirmed = photoIds.distinct().size - moved.size
                // Duplicates are counted once. Example: ids [1, 2, 2, 3], with 1 and 2 moved,
                // gives 3 − 2 = 1 unconfirmed.
                _toastMessage.value = "已移入回收站 ${moved.size} 张" +
                    if (unconfirmed > 0) "，$unconfirmed 张未确认，请刷新后重试" else ""
            } catch (e: kotlinx.coroutines.CancellationException) {
                // Rethrown so cancellation is not reported as a delete failure.
                throw e
            } catch (e: Exception) { _toastMessage.value = "删除失败：" + friendlyNetworkError(e) }
        }
    }

    /**
     * 修改照片的对客显隐状态。改为显示时只处理选中的、当前为隐藏且不在修图中
     * (retouchStatus 为空、none 或 retouched)的照片,其余跳过;没有可处理的照片时只给出提示。
     */
    fun updateManagePhotosStatus(albumId: Int, photoIds: List<Long>, toStatus: String) {
        val token = getAuthToken() ?: return
        // 依当前列表中的 status 与 retouchStatus 预先筛出可显示的照片,保持列表顺序。
        val work = if (toStatus == "show") {
            _managePhotos.value.filter { p ->
                val rs = p.retouchStatus
                // Ids absent from the loaded list are skipped, as are hidden photos still being
                // retouched.
                p.id in photoIds && p.status == "hidden" && (rs.isNullOrBlank() || rs == "none" || rs == "retouched")
            }.map { it.id }
        } else photoIds.distinct()
        // Nothing is sent when no photo qualifies.
        if (work.isEmpty()) { _toastMessage.value = "选中的照片仍在修图或已留档，暂时无法对客显示"; return }
        viewModelScope.launch {
            updateManagePhotosStatusCoroutine(this@PhotoLiveViewModel, work, token, albumId, toStatus, photoIds)
        }
    }

    /** 设封面:把选中的照片设为相册封面。 */
    fun setManageCover(albumId: Int, photoId: Long) {
        val token = getAuthToken() ?: return
        viewModelScope.launch { setManageCoverCoroutine(token, albumId, photoId, this@PhotoLiveViewModel) }
    }

    companion object
}

private suspend fun setManageCoverCoroutine(token: String, albumId: Int, photoId: Long, vm: PhotoLiveViewModel) {
    vm.setCloudCover(token, albumId, photoId)
    vm.loadManagePhotos(albumId, vm._managePhotoStatus.value, vm._manageCategoryFilter.value)
}

private suspend fun updateManagePhotosStatusCoroutine(vm: PhotoLiveViewModel, work: List<Long>, token: String, albumId: Int, toStatus: String, photoIds: List<Long>) {
    // At most three visibility requests are in flight at once.
    val semaphore = kotlinx.coroutines.sync.Semaphore(3)
    var firstError: String? = null
    var done = 0
    try {
        coroutineScope {
            work.map { id ->
                async(Dispatchers.Default) {
                    semaphore.withPermit {
                        // The requests run in parallel on Dispatchers.Default, so done and
                        // firstError change only under the lock; only the first error message is
                        // kept.
                        vm.setCloudVisibility(token, id, toStatus).fold(
                            onSuccess = { synchronized(this@coroutineScope) { done += 1 } },
                            onFailure = { synchronized(this@coroutineScope) { if (firstError == null) firstError = friendlyNetworkError(it) } }
                        )
                    }
                }
            }.awaitAll()
        }
        if (done > 0) vm.loadManagePhotos(albumId, vm._managePhotoStatus.value, vm._manageCategoryFilter.value)
        vm._toastMessage.value = if (done > 0) {
            val ok = if (toStatus == "show") "已对客显示" else "已改为隐藏"
            // Example: 5 ids, 3 succeed, so the toast reports 3 done and 2 failed, with the first
            // error.
            if (done < work.size) "$ok $done 张，${work.size - done} 张失败可重试：$firstError"
            else "$ok $done 张"
        } else "操作失败：$firstError"
    } catch (e: kotlinx.coroutines.CancellationException) {
        // Rethrown so a cancelled scope ends quietly instead of showing a failure toast.
        throw e
    } catch (e: Exception) { vm._toastMessage.value = "操作失败：" + friendlyNetworkError(e) }
}
