package com.torvotra.instantprint.jobs

import com.torvotra.instantprint.data.cache.PhotoPool
import com.torvotra.instantprint.data.model.CameraPhoto
import com.torvotra.instantprint.ui.connect
import com.torvotra.instantprint.ui.printOrUploadCameraPhoto
import com.torvotra.instantprint.ui.print
import com.torvotra.instantprint.ui.refresh
import com.torvotra.instantprint.ui.reprint
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Printing from MainActivity's view model. LAN print of the PC's photos, its settings, cloud print and the PC print
 * pool commands are the MainViewModel*Test and PrintPoolCommandTest's; here a camera photo sent to the PC (J16) and
 * the local reprint screen's job (J19).
 */
@RunWith(RobolectricTestRunner::class)
class PrintJobsTest {

    @After
    fun finish() = Jobs.finish()

    @Test
    fun j16_cameraPhotoUploadedToThePcIsPrintedThere() {
        val name = "upload_${System.nanoTime()}.jpg"
        val file = Jobs.jpegFile(PhotoPool.dirFor(RuntimeEnvironment.getApplication(), "print"), name)
        val vm = Jobs.start().get().viewModel
        vm.connect(Jobs.printServer)
        Jobs.await("connected to the PC") { vm.connectionState.value.isConnected && !vm.isConnecting.value }

        val photo = CameraPhoto(id = "cam:$name", name = name, size = file.length(), originalPath = file.absolutePath, isDownloaded = true)
        vm.printOrUploadCameraPhoto(photo, 2, forCloud = false)
        Jobs.await("uploaded to the PC") { vm.toastMessage.value == "已上传到电脑（2 张）" }
        assertTrue(Jobs.get("${Jobs.printServer}/operated").contains("\"fileName\":\"$name\",\"printedCount\":2"))
        assertTrue(vm.lifecycleRecords.value.any { it.phoneUploadName == name && it.requestedCount == 2 })
    }

    @Test
    fun j19_reprintOfAPrintedPhotoReachesThePc() {
        val name = "reprint_${System.nanoTime()}.jpg"
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("photo", name, Jobs.jpegBytes().toRequestBody("image/jpeg".toMediaType())).build()
        OkHttpClient().newCall(Request.Builder().url("${Jobs.printServer}/uploadPhoto").post(body).build()).execute().close()
        val vm = Jobs.start().get().viewModel
        vm.connect(Jobs.printServer)
        Jobs.await("connected to the PC") { vm.connectionState.value.isConnected && !vm.isConnecting.value }
        vm.refresh()
        Jobs.await("PC's photo listed") { name in vm.serverFileNames.value }
        vm.print(1, vm.serverFileNames.value.indexOf(name))
        Jobs.await("printed once") { vm.operatedFiles.value.any { it.fileName == name && it.printedCount == 1 } }

        vm.reprint(name, 2)
        Jobs.await("reprinted on the PC") { vm.operatedFiles.value.any { it.fileName == name && it.printedCount == 3 } }
        assertTrue(vm.toastMessage.value.orEmpty().startsWith("已发送补打 $name"))
    }
}
