package com.torvotra.instantprint.data.camera.wotu

import com.torvotra.instantprint.data.camera.CameraBrowseCapability
import com.torvotra.instantprint.data.camera.CameraLiveViewCapability
import com.torvotra.instantprint.data.camera.CameraManager
import com.torvotra.instantprint.data.camera.CameraPhotoCallbackHost
import com.torvotra.instantprint.data.camera.CameraPhotoErrorHost
import com.torvotra.instantprint.data.camera.CameraRawFormatHost
import com.torvotra.instantprint.data.camera.CameraUsbPermissionHost
import com.torvotra.instantprint.data.camera.core.PhotoTakenTime
import com.torvotra.instantprint.data.camera.core.PtpCommandExecutor
import com.torvotra.instantprint.data.camera.core.request.RequestPriority
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Camera manager for Wotu cameras. Browsing calls are delegated to the fallback
 * manager when it supports browsing; otherwise they are served over the PTP link.
 */
class WotuCameraManager : CameraManager, CameraBrowseCapability, CameraLiveViewCapability, CameraPhotoCallbackHost, CameraPhotoErrorHost, CameraRawFormatHost, CameraUsbPermissionHost {

    private var fallback: CameraManager? = null
    private var sync: PtpCommandExecutor? = null
    private var importedHandles: Set<Int> = emptySet()

    override suspend fun browseThumbnail(handle: Int): ByteArray? = withContext(Dispatchers.IO) {
        (fallback as? CameraBrowseCapability)?.let { return@withContext it.browseThumbnail(handle) }
        if (sync == null) return@withContext null
        val outcome = getCoreApi().getObjectLevel2(handle, RequestPriority.USER_INTERACTIVE)
        // A failed fetch yields null, never partial bytes.
        if (outcome.success) outcome.bytes else null
    }

    override suspend fun browseInfo(handle: Int): Pair<String, Long>? = withContext(Dispatchers.IO) {
        (fallback as? CameraBrowseCapability)?.let { return@withContext it.browseInfo(handle) }
        val p = sync ?: return@withContext null
        val i = getObjectInfo(p, handle) ?: return@withContext null
        i.name to i.size
    }

    override suspend fun browseTakenAtMillis(handle: Int): Long? = withContext(Dispatchers.IO) {
        (fallback as? CameraBrowseCapability)?.let { return@withContext it.browseTakenAtMillis(handle) }
        infoOf(handle)?.let { PhotoTakenTime.parsePtpCaptureDate(it.captureDate) }
    }

    override fun browseImportedHandles(): Set<Int> {
        return importedHandles
    }

    override suspend fun countUnread(slot: Int?): Int {
        val imported = browseImportedHandles()
        // A handle is unread when it is not in the imported set, so a duplicate handle is counted
        // each time it appears.
        return allJpegHandles(slot).count { it !in imported }
    }

    override suspend fun allJpegHandles(slot: Int?): List<Int> = withContext(Dispatchers.IO) {
        (fallback as? CameraBrowseCapability)?.let { return@withContext it.allJpegHandles(slot) }
        val p = sync ?: return@withContext emptyList()
        val storages = getStorageIds(p)
        // Slots are 1-based; an unknown slot yields no storages.
        val selected = slot?.let { storages.getOrNull(it - 1)?.let(::listOf).orEmpty() } ?: storages
        // Handles are concatenated in storage order.
        selected.flatMap { getObjectHandles(p, it) }
    }

    override suspend fun filterStarred(handles: List<Int>, minRating: Int): Result<List<Int>> = withContext(Dispatchers.IO) {
        // Exceptions from the PTP calls come back as a failed Result instead of propagating to the
        // caller.
        runCatching {
            // A threshold of zero or below keeps every handle without querying the device.
            if (minRating <= 0) return@runCatching handles
            val p = sync ?: return@runCatching handles  // no device: no ratings → keep all
            val starred = ArrayList<Int>()
            for (h in handles) {
                // A handle whose info cannot be read is dropped, unlike the no-device case above,
                // which keeps every handle.
                val i = getObjectInfo(p, h) ?: continue
                // A missing rating counts as 0, so unrated photos never pass here, because
                // minRating is at least 1 at this point.
                if ((i.rating ?: 0) >= minRating) starred.add(h)
            }
            starred
        }
    }

}
