/*
 * Runs a full photo live upload against the backend. It signs in, creates an album, presigns an 11
 * MiB file and uploads its first part by hand. The multipart upload then resumes from that part,
 * the upload is confirmed, and the same file is presigned again. The first part's etag goes in as
 * already completed, so the resume call sends only the remaining parts.
 */
package com.torvotra.instantprint.data.remote

import com.torvotra.instantprint.data.local.LocalStorage
import com.torvotra.instantprint.data.repository.UserRepository
import com.torvotra.instantprint.stubs.BackendStub
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PhotoLiveUploadTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun interruptedMultipartUploadResumesThenConfirmsAndDuplicatesAreSkipped() = runBlocking {
        val storage = LocalStorage(app)
        // Logging in stores the token in LocalStorage, where the next line reads it.
        UserRepository(storage, CoroutineScope(Dispatchers.IO)).login(BackendStub.ACCOUNT, BackendStub.PASSWORD).getOrThrow()
        val token = storage.getAuthToken()!!
        val auth = "Bearer $token"
        val album = PhotoLiveApi.api.createAlbum(auth, AlbumCreateRequest(name = "婚礼直播", eventLocation = "上海")).body()!!.data!!

        // 11 MB: above the multipart threshold, three 5 MB parts.
        val bytes = Random(7).nextBytes(11 shl 20)
        // Passing null for context and URI digests the bytes in memory; presign sends the same
        // digest.
        val crc = PhotoLiveApi.crc64Of(null, null, bytes)
        val files = listOf(PresignFile("IMG_0001.JPG", "image/jpeg", bytes.size.toLong(), crc))
        val credential = PhotoLiveApi.api.presign(auth, album.id, PresignRequest(files)).body()!!.data!!.uploads.single()
        assertTrue(credential.multipart)
        assertEquals(3, credential.partCount)

        // Part 1 reached storage before the app stopped; its etag is what the durable store kept.
        val etag1 = PhotoLiveApi.uploadToOssPart(credential.partUrls[0], credential.contentType,
            bytes.copyOfRange(0, credential.partSize.toInt())).getOrThrow()

        val resumedParts = mutableListOf<Int>()
        var completed = false
        // Parts listed in completedParts are not sent again, so only parts 2 and 3 come through
        // onPartUploaded.
        PhotoLiveApi.uploadMultipartToOss(
            token, album.id, credential, bytes, bytes.size.toLong(), null, null,
            completedParts = mapOf(1 to etag1),
            onPartUploaded = { resumedParts += it.partNumber },
            onCompleted = { completed = true },
        ).getOrThrow()
        assertEquals(listOf(2, 3), resumedParts.sorted())
        assertTrue(completed)

        // Confirmation reuses the credential's object key, names, URL and content type, adding the
        // photo's size and the same digest.
        val upload = ConfirmUpload(credential.objectKey, credential.filename, credential.originalName, credential.publicUrl,
            credential.contentType, 6000, 4000, crc64 = crc)
        val confirmed = PhotoLiveApi.api.confirm(auth, album.id, ConfirmRequest(uploads = listOf(upload))).body()!!.data!!
        assertEquals(1, confirmed.photos.size)
        assertTrue(confirmed.failed.isEmpty())

        // The same bytes again: the CRC64 digest lets the server skip them.
        val again = PhotoLiveApi.api.presign(auth, album.id, PresignRequest(files)).body()!!.data!!
        assertTrue(again.uploads.isEmpty())
        assertEquals("IMG_0001.JPG", again.skipped.single().filename)
    }
}
