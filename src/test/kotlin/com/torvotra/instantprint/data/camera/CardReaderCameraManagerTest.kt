/*
 * Runs a card-reader session end to end: MassStorageStandIn is attached with two JPEGs and one RAF
 * file, the factory builds the card-reader manager, and the test discovers, connects, browses,
 * lists, downloads and disconnects, in that order. The USB connection shadow from the Config
 * annotation is in place for the whole test.
 */
package com.torvotra.instantprint.data.camera

import android.graphics.Bitmap
import com.torvotra.instantprint.stubs.camera.MassStorageStandIn
import com.torvotra.instantprint.stubs.camera.ShadowStandInUsbConnection
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Reading the card through a USB card reader (libaums over the mass-storage stand-in). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowStandInUsbConnection::class])
class CardReaderCameraManagerTest {

    /**
     * Encodes a blank bitmap of width w as JPEG, so the two photos differ in bytes and the
     * downloaded copy can be matched to one of them.
     */
    private fun jpeg(w: Int): ByteArray {
        val bmp = Bitmap.createBitmap(w, 30, Bitmap.Config.ARGB_8888)
        return ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    }

    @Test
    fun readsPhotosFromTheCardAndImportsOne() {
        val app = RuntimeEnvironment.getApplication()
        val first = jpeg(40)
        val second = jpeg(64)
        MassStorageStandIn.attach(app, linkedMapOf("DSCF0001.JPG" to first, "DSCF0002.JPG" to second, "DSCF0002.RAF" to ByteArray(700)))
        val manager = CameraManagerFactory.createCameraManager(app, CameraBrand.CARD_READER)
        assertTrue(manager is CardReaderCameraManager)
        runBlocking {
            val reader = manager.discoverCameras().getOrThrow().single()
            assertEquals(CameraBrand.CARD_READER, reader.brand)
            manager.connectToCamera(reader).getOrThrow()
            // the camera album asks for the card's storages before anything has listed it
            val browse = manager as CardReaderCameraManager
            val (storage, _) = browse.browseStorages().single()
            // Two objects are browsed on a card that holds three files.
            assertEquals(2, browse.browseHandles(storage).size)
            val photos = manager.getPhotoList().getOrThrow()
            // Only the two JPEG names are listed; the RAF file does not appear.
            assertEquals(listOf("DSCF0001.JPG", "DSCF0002.JPG"), photos.map { it.name }.sorted())
            val photo = photos.first { it.name == "DSCF0002.JPG" }
            val path = manager.downloadPhoto(photo).getOrThrow()
            assertTrue(File(path).readBytes().contentEquals(second))
            manager.disconnect()
        }
    }
}
