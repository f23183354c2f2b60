/*
 * Drives PhotoLiveViewModel and its upload pipeline against photos written as plain files in the
 * app's files dir. Each test first writes the album's item list as the JSON file the view model
 * reads when it is built, and waits for that load. It then starts the upload loop, calls
 * processBatch directly, or builds a second view model over the same files to act as a restart. A
 * photo is made to look already uploaded by handing its CRC64 to the pipeline host, and idleUntil
 * pumps the main looper while background work finishes. Only the last test talks to a backend,
 * BackendStub, and it does so through the app's own API clients.
 */
package com.torvotra.instantprint.ui

import android.net.Uri
import com.torvotra.instantprint.data.local.LocalStorage
import com.torvotra.instantprint.data.local.PhotoLiveDurableStore
import com.torvotra.instantprint.data.model.User
import com.torvotra.instantprint.data.local.PhotoPendingConfirmStore
import com.torvotra.instantprint.data.remote.AlbumCreateRequest
import com.torvotra.instantprint.data.remote.PhotoLiveApi
import com.torvotra.instantprint.data.remote.PresignFile
import com.torvotra.instantprint.data.remote.WebAuthApi
import com.torvotra.instantprint.data.remote.WebLoginRequest
import com.torvotra.instantprint.stubs.BackendStub
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowStatFs
import java.io.File

/**
 * The rules the photo-live upload rests on: queueing into the upload loop and the grouped session
 * report, the size limit by membership, CRC dedupe against the cloud, and the recovery of uploads a
 * crash left between OSS and confirm. Photos are files of bytes that decode as no image, so no
 * compressed copy is made and nothing reaches the network.
 */
@RunWith(RobolectricTestRunner::class)
class PhotoLiveUploadTest {
    private val app = RuntimeEnvironment.getApplication()
    private val albumId = 7

    @Before
    fun setUp() {
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        // Registers the files dir as a volume of a million blocks, all free and available, so any
        // StatFs query on it reports room to spare.
        ShadowStatFs.registerStats(app.filesDir, 1_000_000, 1_000_000, 1_000_000)
        // A saved token lets the view model treat the user as signed in. The direct processBatch
        // calls below pass the same "token" string.
        LocalStorage(app).saveAuthToken("token")
    }

    private fun photo(name: String, bytes: Int): PhotoLiveItem {
        // Fills the file with a byte pattern that is not an image. The item's size is read back
        // from the file, so it matches the bytes on disk.
        val file = File(app.filesDir, name).apply { writeBytes(ByteArray(bytes) { (it % 251).toByte() }) }
        return PhotoLiveItem(
            id = "id-$name", uri = Uri.fromFile(file).toString(), filename = name, size = file.length(),
            contentType = "image/jpeg", width = 0, height = 0,
        )
    }

    /** Saves the items as the app does, starts the view model and opens their album. */
    private fun viewModelWith(vararg items: PhotoLiveItem, albumId: Int = this.albumId): PhotoLiveViewModel {
        val array = JSONArray()
        items.forEach {
            array.put(
                JSONObject().put("id", it.id).put("uri", it.uri).put("filename", it.filename).put("size", it.size)
                    .put("status", it.status.name).put("phase", it.phase.name).put("retryCount", it.retryCount)
                    .put("isCorrupted", it.isCorrupted).put("dateTaken", 1L)
            )
        }
        // This is the per-album file the view model loads at construction, so the items must be
        // written before it is built.
        File(app.getExternalFilesDir(null), "photo_live_items_$albumId.json").writeText(array.toString())
        return PhotoLiveViewModel(app).apply {
            // Loading runs off the main thread, so the helper polls until the album's list holds
            // every written item.
            idleUntil { itemsByAlbum.value[albumId]?.size == items.size }
            // Opens the album by setting the backing states directly, with no UI involved. The
            // items shown are the ones just loaded for that album.
            _selectedAlbumId.value = albumId
            _items.value = itemsByAlbum.value.getValue(albumId)
        }
    }

    /** Signs in to the backend stand-in and creates an album there; returns the token and the album id. */
    private fun cloudAlbum(): Pair<String, Int> = runBlocking {
        // Each !! turns a failed sign-in or a missing field into an immediate test failure rather
        // than a later, confusing one. The token is also saved so the view model's own calls use
        // it.
        val token = WebAuthApi.api.login(WebLoginRequest(BackendStub.ACCOUNT, BackendStub.PASSWORD)).body()!!.data!!.token!!
        LocalStorage(app).saveAuthToken(token)
        token to PhotoLiveApi.api.createAlbum("Bearer $token", AlbumCreateRequest("直播")).body()!!.data!!.id
    }

    private fun PhotoLiveViewModel.rememberCloudCopyOf(item: PhotoLiveItem) {
        // Computes the CRC64 of the local file the same way the upload path does. With
        // awaitingRetouch false it is filed under the "normal" track, as host.cloudCrcs("normal")
        // shows further down.
        val crc = runBlocking { PhotoLiveApi.crc64Of(app, Uri.parse(item.uri)) }
        uploadPipeline.host.rememberCloudCrc(crc, awaitingRetouch = false)
    }

    private fun PhotoLiveViewModel.item(id: String) = items.value.first { it.id == id }

    private fun idleUntil(done: () -> Boolean) {
        // The deadline is wall-clock time, not looper time, because the background work runs on
        // real threads.
        val deadline = System.currentTimeMillis() + 15_000
        do {
            ShadowLooper.idleMainLooper()
            if (done()) return
            // The short sleep gives those threads a chance to post their results back to the main
            // looper before the next idle.
            Thread.sleep(20)
        } while (System.currentTimeMillis() < deadline)
        throw AssertionError("timed out")
    }

    @Test
    fun queuedPhotosRunThroughTheLoopAndTheReportGroupsTheirOutcomes() {
        val duplicate = photo("dup.jpg", 2_000)
        // 11 MiB is over the regular 10MB limit, so this photo fails the size check before any CRC
        // or network step.
        val oversized = photo("big.jpg", 11 * 1024 * 1024)
        val vm = viewModelWith(duplicate, oversized)
        vm.rememberCloudCopyOf(duplicate)

        vm.startUpload()
        // The session report appears only once the loop has drained the queue, so its presence
        // marks the end of the run.
        idleUntil { vm.uploadSessionReport.value != null }

        val report = vm.uploadSessionReport.value!!
        assertEquals(2, report.photoCount)
        assertEquals(1, report.skipped)
        assertEquals(1, report.failed)
        assertEquals(0, report.success)
        // In the grouped report, the photo rejected for its size is counted under FILE_CORRUPTED.
        assertEquals(mapOf(UploadFailureKind.FILE_CORRUPTED to 1), report.failureKinds)
        assertEquals(PhotoLiveUploadStatus.SKIPPED, vm.item(duplicate.id).status)
        assertEquals(PhotoLiveUploadStatus.FAILED, vm.item(oversized.id).status)
        assertTrue(vm.waitingQueue.value.isEmpty())
        assertEquals(false, vm.isUploading.value)
    }

    @Test
    fun retryRequeuesOnlyFailedPhotosThatCanBeSentAgain() {
        // Of the three failed items, only this one can be sent again. The second stops at
        // AWAITING_CONFIRMATION and the third is flagged corrupted, so retryFailedUploads leaves
        // both where they are.
        val failed = photo("a.jpg", 100).copy(status = PhotoLiveUploadStatus.FAILED, retryCount = 3)
        val awaitingConfirm = photo("b.jpg", 100).copy(
            status = PhotoLiveUploadStatus.FAILED, phase = UploadPhase.AWAITING_CONFIRMATION,
        )
        val corrupted = photo("c.jpg", 100).copy(status = PhotoLiveUploadStatus.FAILED, isCorrupted = true)
        val vm = viewModelWith(failed, awaitingConfirm, corrupted)
        vm.rememberCloudCopyOf(failed)

        vm.retryFailedUploads()
        idleUntil { vm.uploadSessionReport.value != null }

        // The retried photo went through the loop again (and was found in the cloud); the others
        // kept their state.
        assertEquals(PhotoLiveUploadStatus.SKIPPED, vm.item(failed.id).status)
        // Requeuing starts the photo from a retry count of zero, although it was 3 before.
        assertEquals(0, vm.item(failed.id).retryCount)
        assertEquals(UploadPhase.AWAITING_CONFIRMATION, vm.item(awaitingConfirm.id).phase)
        assertEquals(PhotoLiveUploadStatus.FAILED, vm.item(corrupted.id).status)
        // The report of this session counts only the one requeued photo, not the two that were
        // left alone.
        assertEquals(1, vm.uploadSessionReport.value!!.photoCount)
    }

    @Test
    fun sizeLimitDependsOnMembership() {
        // Both sizes exceed 10MB, so both fail for a regular member. The second, 11 MiB + 1 byte,
        // is still far below the 25 MB limit of a professional member.
        val regular = photo("regular.jpg", 11 * 1024 * 1024)
        val pro = photo("pro.jpg", 11 * 1024 * 1024 + 1)
        val vm = viewModelWith(regular, pro)
        // processBatch is called directly, skipping the queue, so the outcome is known as soon as
        // runBlocking returns.
        runBlocking { vm.uploadPipeline.processBatch(listOf(vm.item(regular.id)), albumId, "token") }
        assertEquals(PhotoLiveUploadStatus.FAILED, vm.item(regular.id).status)
        assertTrue(vm.item(regular.id).failReason!!.contains("10MB"))

        // A professional member may send up to 25 MB: the photo passes the limit and goes on to the
        // CRC check, which finds it in the cloud.
        LocalStorage(app).saveUser(User(remark = "\u4e13\u4e1a\u5e74\u5361\u7528\u6237"))
        // The CRC is remembered only now, so the first batch could not have been skipped as a
        // duplicate; it could only fail on size.
        vm.rememberCloudCopyOf(pro)
        runBlocking { vm.uploadPipeline.processBatch(listOf(vm.item(pro.id)), albumId, "token") }
        assertEquals(PhotoLiveUploadStatus.SKIPPED, vm.item(pro.id).status)
    }

    @Test
    fun crcDedupeSkipsCloudCopiesButNotOtherTracksOrForcedUploads() {
        val inCloud = photo("same.jpg", 5_000)
        val vm = viewModelWith(inCloud)
        vm.rememberCloudCopyOf(inCloud)
        // The item passed here is the one built by photo(), which has the same id as the loaded
        // copy, so the status change is seen through vm.item.
        runBlocking { vm.uploadPipeline.processBatch(listOf(inCloud), albumId, "token") }
        assertEquals(PhotoLiveUploadStatus.SKIPPED, vm.item(inCloud.id).status)
        // The pipeline also counts the skip in uploadSkipped, apart from the item's own status.
        assertEquals(1, vm.uploadSkipped.value)

        // A photo waiting for retouch is compared with the "original" track only.
        val retouch = photo("retouch.jpg", 5_000).copy(id = "retouch", awaitingRetouch = true)
        val forced = photo("forced.jpg", 5_000).copy(id = "forced", duplicateOverride = true)
        val host = vm.uploadPipeline.host
        // single() also checks that exactly one CRC was remembered on the "normal" track. Both
        // filenames are mapped to that CRC, so a plain comparison would call both photos
        // duplicates.
        val crc64Map = mapOf(retouch.filename to host.cloudCrcs("normal")!!.single(), forced.filename to host.cloudCrcs("normal")!!.single())
        // No match for either photo: the retouch photo is compared only with the "original" track,
        // which holds nothing, and the forced photo carries duplicateOverride.
        assertEquals(null, findLocalDuplicate(listOf(retouch), crc64Map, vm.uploadPipeline))
        assertEquals(null, findLocalDuplicate(listOf(forced), crc64Map, vm.uploadPipeline))
    }

    @Test
    fun restartRecoversUploadsThatACrashLeftBetweenOssAndConfirm() {
        val uploaded = photo("uploaded.jpg", 100)
        val confirmed = photo("confirmed.jpg", 100)
        // The item file is written by hand rather than through viewModelWith, because the
        // checkpoints must exist before any view model is built.
        val items = JSONArray()
        listOf(uploaded, confirmed).forEach {
            items.put(JSONObject().put("id", it.id).put("uri", it.uri).put("filename", it.filename)
                .put("size", it.size).put("status", "UPLOADING").put("dateTaken", 1L))
        }
        File(app.getExternalFilesDir(null), "photo_live_items_$albumId.json").writeText(items.toString())
        val store = PhotoLiveDurableStore(app)
        // One checkpoint is UPLOADED (bytes in object storage, not yet confirmed) and the other
        // CONFIRMED, both for the same "super_hd" upload.
        listOf(uploaded to "UPLOADED", confirmed to "CONFIRMED").forEach { (item, state) ->
            store.updateTask(albumId, item.copy(status = PhotoLiveUploadStatus.UPLOADING))
            store.saveCheckpoint(albumId, item.id, state, "super_hd")
        }

        val vm = PhotoLiveViewModel(app)
        idleUntil { vm.itemsByAlbum.value[albumId]?.size == 2 }

        val restored = vm.itemsByAlbum.value.getValue(albumId).associateBy { it.id }
        // On restart, an upload stopped after OSS comes back FAILED but retryable, while a
        // confirmed one is taken as SUCCESS, though both were saved as UPLOADING.
        assertEquals(PhotoLiveUploadStatus.FAILED, restored.getValue(uploaded.id).status)
        assertTrue(restored.getValue(uploaded.id).retryable)
        assertEquals(PhotoLiveUploadStatus.SUCCESS, restored.getValue(confirmed.id).status)
    }

    @Test
    fun uploadLeftUnconfirmedByACrashIsConfirmedOnTheNextStart() {
        // The account and album live in BackendStub's memory, so the photo ids checked below are
        // real ids from that backend.
        val (token, cloudAlbumId) = cloudAlbum()
        val shot = photo("shot.jpg", 3_000)
        // The photo reaches object storage and its receipt is stored, then the app dies before confirm.
        val crashed = viewModelWith(shot, albumId = cloudAlbumId)
        runBlocking {
            // At 3 000 bytes the file is far below the stub's multipart threshold, so the single
            // presigned upload is a plain PUT.
            val presign = requestPresign(token, cloudAlbumId, listOf(PresignFile(shot.filename, shot.contentType, shot.size)), null, "super_hd", false)
            crashed.uploadPipeline.uploadBatchItem(
                listOf(shot), presign.body()!!.data!!.uploads.single(), emptyMap(), cloudAlbumId, "super_hd", token, app,
                emptyMap(), mutableMapOf(), null, false, false,
            )
        }
        // Exactly one receipt on disk shows the crash state was reached: object stored, confirm
        // never sent.
        assertEquals(1, PhotoPendingConfirmStore.records(app, cloudAlbumId).size)

        // A second view model over the same files stands in for the next app start.
        val vm = viewModelWith(shot, albumId = cloudAlbumId)
        vm.startUpload()
        // The receipt is dropped once the confirmed state is saved.
        idleUntil { PhotoPendingConfirmStore.records(app, cloudAlbumId).isEmpty() }

        assertEquals(PhotoLiveUploadStatus.SUCCESS, vm.item(shot.id).status)
        // A positive remote id can only come from the backend's confirm reply, so the photo was
        // confirmed and not just marked done locally.
        assertTrue(vm.item(shot.id).remotePhotoId > 0)
        val photos = runBlocking { PhotoLiveApi.api.albumPhotos("Bearer $token", cloudAlbumId) }.body()!!.data!!.photos
        // Exactly one photo in the album shows the recovery confirmed the stored object once and
        // made no second upload of it.
        assertEquals(1, photos.size)
    }
}
