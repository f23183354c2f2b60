/*
 * Checks that cloud print of a camera photo without sign-in stores 云打印 as the login prompt's
 * feature and starts no cloud-print progress.
 */
package com.torvotra.instantprint.ui

import com.torvotra.instantprint.data.cache.PhotoPool
import com.torvotra.instantprint.data.model.CameraPhoto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Cloud print of a camera photo: without sign-in it asks for it (the print itself is PrintJobsTest's j18). */
@RunWith(RobolectricTestRunner::class)
class MainViewModelCloudPrintTest {

    /**
     * A real JPEG in the print pool, so the photo's size and originalPath match a file on disk.
     */
    private fun cameraPhoto(name: String): CameraPhoto {
        val file = Vm.jpegFile(PhotoPool.dirFor(Vm.app, "print"), name)
        return CameraPhoto(id = "cam:$name", name = name, size = file.length(), originalPath = file.absolutePath, isDownloaded = true)
    }

    @Test
    fun cloudPrintWithoutSignInAsksForLogin() {
        val vm = Vm.create()
        // The photo is handed over through photosOverride, so nothing needs listing first.
        vm.uploadPhotoToCloud(1, 0, photosOverride = listOf(cameraPhoto("CLOUD_0002.JPG")))
        Vm.idle()
        assertEquals("云打印", vm.loginPromptFeature.value)
        assertTrue(vm.cloudPrintProgress.value.isEmpty())
    }
}
