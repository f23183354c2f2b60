package com.torvotra.instantprint.jobs

import com.torvotra.instantprint.data.cache.PhotoPool
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.lifecycle.ViewModelProvider
import com.torvotra.instantprint.data.model.CameraPhoto
import com.torvotra.instantprint.ui.PhotoLiveUploadStatus
import com.torvotra.instantprint.ui.PhotoLiveViewModel
import com.torvotra.instantprint.ui.createAlbum
import com.torvotra.instantprint.stubs.BackendStub
import com.torvotra.instantprint.ui.MainActivity
import com.torvotra.instantprint.ui.login
import com.torvotra.instantprint.ui.connect
import com.torvotra.instantprint.ui.printOrUploadCameraPhoto
import com.torvotra.instantprint.ui.print
import com.torvotra.instantprint.ui.refresh
import com.torvotra.instantprint.ui.reprint
import okhttp3.MediaType.Companion.toMediaType
import org.json.JSONArray
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * Printing from MainActivity and its view model. LAN print of the PC's photos, its settings, cloud print and the PC
 * print pool's rejected commands are the MainViewModel*Test and PrintPoolCommandTest's; here a camera photo sent to the
 * PC and a photo edited in the print viewer before printing (J16), an album photo printed through the cloud (J18), the
 * local reprint screen's job and the PC print pool page (J19).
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
        uploadToPc(name)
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

    /** A photo put on the PC as its own print software takes one in. */
    private fun uploadToPc(name: String) {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("photo", name, Jobs.jpegBytes().toRequestBody("image/jpeg".toMediaType())).build()
        OkHttpClient().newCall(Request.Builder().url("${Jobs.printServer}/uploadPhoto").post(body).build()).execute().close()
    }

    private fun signedIn(): MainActivity {
        val activity = Jobs.start().get()
        activity.viewModel.login(BackendStub.ACCOUNT, BackendStub.PASSWORD)
        Jobs.await("signed in") { activity.viewModel.currentUser.value != null }
        return activity
    }

    @Test
    fun j19_pcPoolPagePrintsReprintsSkipsAndRecovers() {
        val name = "pool_${System.nanoTime()}.jpg"
        uploadToPc(name)
        // what the PC has done with it
        fun onPc() = JSONArray(Jobs.get("${Jobs.printServer}/operated")).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
            .firstOrNull { it.getString("fileName") == name }
        signedIn()
        Jobs.tap("云打印")
        Jobs.await("cloud print's pairing sheet") { "关闭" in Jobs.allTexts() }
        Jobs.tap("关闭")
        Jobs.await("sheet closed") { "关闭" !in Jobs.allTexts() }
        Jobs.tap("电脑打印池")
        Jobs.await("the PC's project and its photos") { "默认项目" in Jobs.allTexts() && "加载中…" !in Jobs.allTexts() && "暂无照片" !in Jobs.allTexts() }
        Jobs.tapLastGridItem()
        Jobs.await("viewer on the photo") { name in Jobs.allTexts() }

        Jobs.tap("打印")
        Jobs.await("printed once on the PC") { onPc()?.optInt("printedCount") == 1 }
        Jobs.await("pool refreshed: reprint offered") { "补打" in Jobs.allTexts() && "已打印 1 张" in Jobs.allTexts() }
        Jobs.tap("＋")
        Jobs.tap("补打")
        Jobs.await("reprinted twice") { onPc()?.optInt("printedCount") == 3 }
        Jobs.await("pool refreshed") { "已打印 3 张" in Jobs.allTexts() }
        Jobs.tap("跳过")
        Jobs.await("skipped on the PC") { onPc()?.optBoolean("skipped") == true }
        Jobs.await("recover offered") { "恢复" in Jobs.allTexts() }
        Jobs.tap("恢复")
        Jobs.await("recovered and printed twice") { onPc()?.let { !it.getBoolean("skipped") && it.getInt("printedCount") == 5 } == true }
    }

    @Test
    fun j18_albumPhotoIsPrintedFromThePhotoManagersPreview() {
        val activity = signedIn()
        val live = ViewModelProvider(activity)[PhotoLiveViewModel::class.java]
        var albumId: Int? = null
        live.createAlbum("打印相册", "", "2026-12-16", "", null, null) { albumId = it }
        Jobs.await("album created") { albumId != null }
        live.loadAlbums(force = true)
        Jobs.await("album listed") { live.albums.value.any { it.id == albumId } }
        live.selectAlbum(albumId)
        val photo = Jobs.jpegFile(activity.cacheDir, "album_${System.nanoTime()}.jpg")
        live.addPhotos(listOf(Uri.fromFile(photo)))
        Jobs.await("photo queued") { live.items.value.any { it.filename == photo.name && !it.pendingPreview } }
        live.startUpload()
        Jobs.await("photo uploaded", 30_000) { live.items.value.any { it.filename == photo.name && it.status == PhotoLiveUploadStatus.SUCCESS } }
        Jobs.await("upload round over") { !live.isUploading.value }
        live.selectAlbum(null)

        Jobs.click(activity.window.decorView, "照片直播")
        Jobs.await("album console") { "打印相册" in Jobs.allTexts() }
        Jobs.tap("打印相册")
        Jobs.await("album's menu") { "管理照片" in Jobs.allTexts() }
        Jobs.tap("管理照片")
        Jobs.tapLastGridItem()
        Jobs.await("photo's preview") { "裁切" in Jobs.allTexts() }
        Jobs.tap("打印")
        Jobs.await("print count asked") { "打印照片" in Jobs.allTexts() }
        Jobs.tap("＋")
        Jobs.await("two copies") { "2" in Jobs.allTexts() }
        Jobs.tap("打印")
        Jobs.await("print task submitted") { activity.viewModel.toastMessage.value == "已提交打印任务（2 张），电脑将自动合成打印" }
        val tasks = Jobs.get("${Jobs.backend}/photolive/api/v1/web/print-tasks?album_id=$albumId", live.getAuthToken())
        assertTrue(tasks, tasks.contains("\"print_count\":2"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun j16_photoCroppedInThePrintViewerIsPrintedCropped() {
        val vm = Jobs.start().get().viewModel
        vm.connect(Jobs.printServer)
        Jobs.await("connected to the PC") { vm.connectionState.value.isConnected && !vm.isConnecting.value }
        // the camera hands a photo over, as its Wi-Fi upload does
        val name = "crop_${System.nanoTime()}.jpg"
        val file = Jobs.jpegFile(PhotoPool.ftpStagingDir(RuntimeEnvironment.getApplication()), name, w = 640, h = 480)
        vm.onPhotoReceived(CameraPhoto(id = "ftp:$name", name = name, size = file.length(), dateTaken = System.currentTimeMillis(),
            originalPath = file.absolutePath, isDownloaded = true))
        Jobs.await("photo in the print pool") { vm.cameraPhotosInActivePool.value.any { it.name == name } }

        Jobs.tap("局域网打印")
        Jobs.tapLastGridItem(long = true)
        Jobs.await("viewer") { "编辑" in Jobs.allTexts() }
        Jobs.tap("编辑")
        Jobs.await("edit bar") { "裁切" in Jobs.allTexts() }
        Jobs.tap("裁切")
        Jobs.await("crop page") { "1:1" in Jobs.allTexts() }
        Jobs.tap("1:1")
        // the page decodes the photo and lays its frame out off the test's clock
        val shown = System.currentTimeMillis()
        Jobs.await("photo drawn under its frame") { System.currentTimeMillis() - shown > 2_000 }
        Jobs.tap("应用裁切")
        Jobs.await("cropped copy is the photo's print source") { vm.photoEditOverridePaths["ftp:$name"] != null }
        Jobs.await("crop page closed") { "1:1" !in Jobs.allTexts() }
        Jobs.tap("打印")
        fun pcList() = JSONArray(Jobs.get("${Jobs.printServer}/list")).let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("filename") } }
        Jobs.await("uploaded to the PC") { pcList().any { name in it } }
        val index = pcList().indexOfLast { name in it }
        val printed = OkHttpClient().newCall(Request.Builder().url("${Jobs.printServer}/api/print/preview/$index").build()).execute().use { it.body!!.bytes() }
        val bitmap = BitmapFactory.decodeByteArray(printed, 0, printed.size)
        assertEquals(480, bitmap.width)
        assertEquals(480, bitmap.height)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun j16_pcPhotoEditedInThePrintViewerReplacesThePcsCopyUntilRestored() {
        val name = "tone_${System.nanoTime()}.jpg"
        uploadToPc(name)
        val vm = Jobs.start().get().viewModel
        vm.connect(Jobs.printServer)
        Jobs.await("connected to the PC") { vm.connectionState.value.isConnected && !vm.isConnecting.value }
        vm.refresh()
        Jobs.await("PC's photo listed") { name in vm.serverFileNames.value }
        fun onPc() = OkHttpClient().newCall(Request.Builder().url("${Jobs.printServer}/api/print/preview/${vm.serverFileNames.value.indexOf(name)}").build())
            .execute().use { it.body!!.bytes() }
        val original = onPc()

        Jobs.tap("局域网打印")
        Jobs.tapLastGridItem(long = true)
        Jobs.await("viewer shows the PC's preview") { Jobs.shows(name) }
        Jobs.tap("编辑")
        Jobs.await("edit bar") { "滤镜" in Jobs.allTexts() }
        Jobs.tap("滤镜")
        Jobs.await("filter previewed") { "保存" in Jobs.allTexts() }
        Jobs.tap("保存")
        Jobs.await("the PC prints the filtered copy") { !onPc().contentEquals(original) }
        Jobs.await("original can be restored") { "恢复原图" in Jobs.allTexts() }
        Jobs.tap("恢复原图")
        Jobs.await("the PC's original is back") { onPc().contentEquals(original) }
    }
}
