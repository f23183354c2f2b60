/*
 * Checks the durable multipart upload state, written by one store instance and read back through a
 * fresh one. Part marks update that state in place. It also checks the pending-confirm receipt
 * records, which are kept per album and replaced by object key.
 */
package com.torvotra.instantprint.data.local

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PhotoLiveDurableStoreTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * A three-part upload with 5 MiB parts for album 7 and file key abc, not yet completed, with
     * the given parts already done.
     */
    private fun state(completedParts: Map<Int, String> = emptyMap()) = PhotoLiveDurableStore.MultipartState(
        albumId = 7, fileKey = "abc", objectKey = "albums/7/abc.jpg", filename = "abc.jpg",
        publicUrl = "https://oss/abc.jpg", contentType = "image/jpeg", uploadId = "up-1",
        partSize = 5_242_880, partCount = 3, partUrls = listOf("u1", "u2", "u3"),
        completedParts = completedParts, sourceFilename = "IMG_0001.JPG", sourceSize = 12_000_000,
        completed = false, updatedAt = 0,
    )

    @Test
    fun multipartStateSurvivesAReopenAndRecordsEachFinishedPart() {
        PhotoLiveDurableStore(app).saveMultipartState(state(mapOf(1 to "e1")))

        // A new store instance reads the same database, as after a crash and restart.
        val store = PhotoLiveDurableStore(app)
        store.markMultipartPartCompleted(7, "abc", 3, "e3")
        // Marking part 1 again replaces its etag, so e1 from the save becomes e1b while part 3 is
        // added beside it.
        store.markMultipartPartCompleted(7, "abc", 1, "e1b")
        val resumed = store.loadMultipartState(7, "abc")!!
        assertEquals(mapOf(1 to "e1b", 3 to "e3"), resumed.completedParts)
        assertEquals(listOf("u1", "u2", "u3"), resumed.partUrls)
        assertEquals("up-1", resumed.uploadId)
        assertFalse(resumed.completed)
        // updatedAt was 0 in the saved state, so a later time has been stamped since.
        assertTrue(resumed.updatedAt > 0)

        store.markMultipartCompleted(7, "abc")
        assertTrue(store.loadMultipartState(7, "abc")!!.completed)

        store.clearMultipartState(7, "abc")
        assertNull(store.loadMultipartState(7, "abc"))
        // Marking a part without a saved state does not create one.
        store.markMultipartPartCompleted(7, "abc", 2, "e2")
        assertNull(store.loadMultipartState(7, "abc"))
    }

    /**
     * A receipt identified by album and object key, whose createdAt decides its place in the
     * listing.
     */
    private fun receipt(albumId: Int, key: String, createdAt: Long) = PhotoPendingConfirmStore.Record(
        albumId = albumId, objectKey = key, filename = "$key.jpg", originalName = "$key.JPG", itemId = "item-$key",
        publicUrl = "https://oss/$key.jpg", contentType = "image/jpeg", width = 6000, height = 4000,
        takenAt = null, crc64 = "CRC64-ECMA:0000000000000001", categoryId = null, retouchStatus = null,
        compressLevel = "super_hd", forceUpload = false, createdAt = createdAt,
    )

    @Test
    fun uploadReceiptsArePerAlbumOldestFirstAndReplacedByObjectKey() {
        PhotoPendingConfirmStore.add(app, listOf(receipt(7, "b", 20), receipt(7, "a", 10), receipt(8, "c", 5)))
        // Adding b again for album 7 replaces the first b, so createdAt 20 becomes 30 instead of a
        // second entry appearing.
        PhotoPendingConfirmStore.add(app, listOf(receipt(7, "b", 30)))

        // Album 7 lists a (10) before b (30), oldest first, and album 8's c stays out.
        assertEquals(listOf("a" to 10L, "b" to 30L), PhotoPendingConfirmStore.records(app, 7).map { it.objectKey to it.createdAt })

        // Removal is scoped to album 7, so c, which belongs to album 8, survives.
        PhotoPendingConfirmStore.remove(app, 7, setOf("a", "c"))
        assertEquals(listOf("b"), PhotoPendingConfirmStore.records(app, 7).map { it.objectKey })
        assertEquals(listOf("c"), PhotoPendingConfirmStore.records(app, 8).map { it.objectKey })
    }
}
