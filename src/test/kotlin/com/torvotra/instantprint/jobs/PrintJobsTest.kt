package com.torvotra.instantprint.jobs

import com.torvotra.instantprint.ui.connect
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

/**
 * Printing from MainActivity's view model. LAN print, its settings, cloud print and the PC print pool commands are
 * the MainViewModel*Test and PrintPoolCommandTest's; here the local reprint screen's job (J19).
 */
@RunWith(RobolectricTestRunner::class)
class PrintJobsTest {

    @After
    fun finish() = Jobs.finish()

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
