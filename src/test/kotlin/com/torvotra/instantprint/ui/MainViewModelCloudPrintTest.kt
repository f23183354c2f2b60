package com.torvotra.instantprint.ui

import androidx.lifecycle.viewModelScope
import com.torvotra.instantprint.data.cache.PhotoPool
import com.torvotra.instantprint.data.model.CameraPhoto
import com.torvotra.instantprint.stubs.BackendStub
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Cloud print of a camera photo through the backend stand-in: upload, task, progress polling to the end. */
@RunWith(RobolectricTestRunner::class)
class MainViewModelCloudPrintTest {

    private fun cameraPhoto(name: String): CameraPhoto {
        val file = Vm.jpegFile(PhotoPool.dirFor(Vm.app, "print"), name)
        return CameraPhoto(id = "cam:$name", name = name, size = file.length(), originalPath = file.absolutePath, isDownloaded = true)
    }

    @Test
    fun cloudPrintUploadsAndFollowsTheTaskToDone() {
        val vm = Vm.create()
        vm.login(BackendStub.ACCOUNT, BackendStub.PASSWORD)
        Vm.await("signed in") { vm.currentUser.value != null }
        val results = mutableListOf<CloudPrintResult>()
        vm.viewModelScope.launch { vm.cloudPrintResult.collect { results += it } }

        val photo = cameraPhoto("CLOUD_0001.JPG")
        vm.uploadPhotoToCloud(2, 0, photosOverride = listOf(photo))
        Vm.await("task done", timeoutMs = 30_000) { vm.cloudPrintProgress.value.singleOrNull()?.status == "done" }

        val progress = vm.cloudPrintProgress.value.single()
        assertEquals(2, progress.printCount)
        assertTrue(progress.taskId > 0)
        Vm.await("result emitted") { results.isNotEmpty() }
        assertTrue(results.single().success)
        assertEquals(photo.id, results.single().photoId)
    }

    @Test
    fun cloudPrintWithoutSignInAsksForLogin() {
        val vm = Vm.create()
        vm.uploadPhotoToCloud(1, 0, photosOverride = listOf(cameraPhoto("CLOUD_0002.JPG")))
        Vm.idle()
        assertEquals("云打印", vm.loginPromptFeature.value)
        assertTrue(vm.cloudPrintProgress.value.isEmpty())
    }
}
