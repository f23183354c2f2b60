/*
 * Feeds MainViewModel.onPhotoReceived photos written into the FTP staging directory and checks
 * where they land. By default they go to the print pool, moved out of staging and selected as the
 * last capture. A resend under a new id is listed once, and after setActiveAlbumPool photos go to
 * the album pool.
 */
package com.torvotra.instantprint.ui

import com.torvotra.instantprint.data.cache.PhotoPool
import com.torvotra.instantprint.data.model.CameraPhoto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Photos that arrive from a camera (the FTP server's uploads, USB transfers) enter the active photo pool. */
@RunWith(RobolectricTestRunner::class)
class MainViewModelPhotoIntakeTest {

    /**
     * Writes a JPEG into staging; the fixed dateTaken keeps two calls with one name equal in name,
     * size and time.
     */
    private fun arrived(name: String, color: Int = 0xFF3366CC.toInt()): CameraPhoto {
        val file = Vm.jpegFile(PhotoPool.ftpStagingDir(Vm.app), name, color)
        return CameraPhoto(id = "ftp:$name", name = name, size = file.length(), dateTaken = 1_700_000_000_000,
            originalPath = file.absolutePath, isDownloaded = true)
    }

    @Test
    fun uploadedPhotoMovesIntoThePrintPoolAndIsSelected() {
        val vm = Vm.create()
        val photo = arrived("DSC_0001.JPG")

        vm.onPhotoReceived(photo)
        Vm.idle()

        val listed = vm.cameraPhotos.value.single()
        assertEquals("print", listed.poolKey)
        assertEquals(File(PhotoPool.dirFor(Vm.app, "print"), "DSC_0001.JPG").absolutePath, listed.originalPath)
        // The file is moved, not copied: the staging path no longer exists.
        assertFalse("staging copy moved away", File(photo.originalPath!!).exists())
        assertEquals(setOf(photo.id), vm.selectedPhotos.value)
        assertEquals(listed, vm.lastCapturedPhoto.value)
    }

    @Test
    fun theSamePhotoUploadedAgainIsNotListedTwice() {
        val vm = Vm.create()
        vm.onPhotoReceived(arrived("DSC_0002.JPG"))
        // the camera resends it under another id (a reconnect), same name, size and time
        vm.onPhotoReceived(arrived("DSC_0002.JPG").copy(id = "ftp:again"))
        Vm.idle()
        // The second arrival matches on name, size and time despite its new id, so only one entry
        // stays.
        assertEquals(1, vm.cameraPhotos.value.size)
    }

    @Test
    fun liveAlbumPhotosGoToTheAlbumPoolNotThePrintPool() {
        val vm = Vm.create()
        // 42 is any album id; photos then go to PhotoPool.albumKey(42).
        vm.setActiveAlbumPool(42)
        vm.onPhotoReceived(arrived("DSC_0004.JPG"))
        Vm.idle()
        assertEquals(PhotoPool.albumKey(42), vm.cameraPhotos.value.single().poolKey)
        assertTrue(vm.cameraPhotosInActivePool.value.isNotEmpty())
    }
}
