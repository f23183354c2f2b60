/*
 * Drives printing under Robolectric through MainActivity's view model and through taps found by
 * on-screen text, then checks what reached the print server or the backend over their HTTP
 * endpoints. /operated shows what the PC printed, /list and /api/print/preview show its photos,
 * /printSettings and /printMode show its settings, and print-tasks shows cloud jobs. PC photos are
 * seeded by putOnPc and camera shots by PtpCameraStandIn or onPhotoReceived. The PC is found
 * through a ShadowNsdManager whose listeners the test calls itself. File names include
 * System.nanoTime(), so each test can tell its own photos apart from those that earlier tests left
 * on the PC.
 */
package com.torvotra.instantprint.jobs

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import com.torvotra.instantprint.data.cache.PhotoPool
import com.torvotra.instantprint.data.model.CameraPhoto
import com.torvotra.instantprint.stubs.BackendStub
import com.torvotra.instantprint.stubs.camera.PtpCameraStandIn
import com.torvotra.instantprint.stubs.camera.ShadowStandInUsbConnection
import com.torvotra.instantprint.ui.MainActivity
import com.torvotra.instantprint.ui.PhotoLiveUploadStatus
import com.torvotra.instantprint.ui.PhotoLiveViewModel
import com.torvotra.instantprint.ui.connect
import com.torvotra.instantprint.ui.createAlbum
import com.torvotra.instantprint.ui.login
import com.torvotra.instantprint.ui.printOrUploadCameraPhoto
import com.torvotra.instantprint.ui.refresh
import com.torvotra.instantprint.ui.setPrintMethod
import java.net.InetAddress
import java.net.URI
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNsdManager

/**
 * Printing from MainActivity, on the 打印 tab: a camera photo sent to the PC (J16, from its view model); the nearby PC
 * found and its photos listed, a photo edited in the print viewer before printing (J16), the print settings sheet (J17),
 * cloud print with its progress and retry and an album photo printed from the photo manager (J18), the reprint page and
 * the PC print pool page (J19), tapped on the screen. The pool's rejected commands are PrintPoolCommandTest's.
 */
@RunWith(RobolectricTestRunner::class)
class PrintJobsTest {

    /**
     * JUnit calls this after each test, and teardown is left to Jobs.finish.
     */
    @After
    fun finish() = Jobs.finish()

    @Test
    fun j16_cameraPhotoUploadedToThePcIsPrintedThere() {
        val name = "upload_${System.nanoTime()}.jpg"
        // The file is placed in PhotoPool's print directory. The CameraPhoto below points at it as
        // an original that is already downloaded.
        val file = Jobs.jpegFile(PhotoPool.dirFor(RuntimeEnvironment.getApplication(), "print"), name)
        val vm = Jobs.start().get().viewModel
        vm.connect(Jobs.printServer)
        Jobs.await("connected to the PC") { vm.connectionState.value.isConnected && !vm.isConnecting.value }

        val photo = CameraPhoto(id = "cam:$name", name = name, size = file.length(), originalPath = file.absolutePath, isDownloaded = true)
        // Two copies, sent to the PC because forCloud is false.
        vm.printOrUploadCameraPhoto(photo, 2, forCloud = false)
        Jobs.await("uploaded to the PC") { vm.toastMessage.value == "已上传到电脑（2 张）" }
        // The PC's record for the file must show printedCount 2, matching the copies requested.
        assertTrue(Jobs.get("${Jobs.printServer}/operated").contains("\"fileName\":\"$name\",\"printedCount\":2"))
        // The lifecycle record ties the phone's upload name to the 2 requested copies.
        assertTrue(vm.lifecycleRecords.value.any { it.phoneUploadName == name && it.requestedCount == 2 })
    }

    private fun signedIn(): MainActivity = Jobs.start().get().also { a ->
        a.viewModel.login(BackendStub.ACCOUNT, BackendStub.PASSWORD)
        // The wait also needs the print method choice on screen, because the tests tap 局域网打印 or
        // 云打印 next.
        Jobs.await("signed in, print method choice shown") { a.viewModel.currentUser.value != null && Jobs.shown("选择打印方式") }
    }

    /**
     * Uploads a generated JPEG to the print server as the multipart field photo under the given
     * name. The response is closed unread.
     */
    private fun putOnPc(name: String) {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("photo", name, Jobs.jpegBytes().toRequestBody("image/jpeg".toMediaType())).build()
        OkHttpClient().newCall(Request.Builder().url("${Jobs.printServer}/uploadPhoto").post(body).build()).execute().close()
    }

    @Test
    @Config(qualifiers = PHONE)
    fun j16_theNearbyPcIsFoundAndItsPhotosShowOnConnecting() {
        // Two photos with unique names, so the check cannot pass on photos that other tests left
        // behind.
        val names = List(2) { "nearby_${System.nanoTime()}_$it.jpg" }
        names.forEach(::putOnPc)
        val vm = signedIn().viewModel
        Jobs.tap("局域网打印")

        // the network announces the PC's print service; the pairing sheet resolves it and connects
        val nsd = Shadow.extract<ShadowNsdManager>(RuntimeEnvironment.getApplication().getSystemService(Context.NSD_SERVICE) as NsdManager)
        Jobs.await("nearby search started") { !nsd.getDiscoveryListeners(SERVICE).isNullOrEmpty() }
        val service = NsdServiceInfo().apply { serviceName = "STAND-IN-PC"; serviceType = SERVICE }
        // single fails if the app registered more than one discovery listener for the service
        // type.
        nsd.getDiscoveryListeners(SERVICE)!!.single().onServiceFound(service)
        Jobs.await("PC being resolved") { !nsd.getResolveListeners(service).isNullOrEmpty() }
        // Resolution points at loopback and the print server's port, so connecting reaches the
        // same server that holds the photos.
        nsd.getResolveListeners(service)!!.single().onServiceResolved(service.apply {
            hostAddresses = listOf(InetAddress.getByName("127.0.0.1")); port = URI(Jobs.printServer).port
        })

        Jobs.await("connected, the PC's photos listed") { vm.connectionState.value.isConnected && names.all { Jobs.shown(it) } }
    }

    @Test
    fun j17_settingsSetOnTheSheetReachThePc() {
        val vm = signedIn().viewModel
        vm.connect(Jobs.printServer)
        Jobs.await("connected to the PC") { vm.connectionState.value.isConnected && !vm.isConnecting.value }
        Jobs.tap("局域网打印")
        Jobs.tap("打印设置")
        // The sheet has loaded the PC's settings once a template name shows and no sync is
        // running.
        Jobs.await("the PC's settings on the sheet") { Jobs.shown("白边竖版") && !vm.printSettingsSyncing.value }
        // The settings are fetched on every call, so each wait sees the PC's latest values.
        val pc = { Jobs.get("${Jobs.printServer}/printSettings") }

        Jobs.tap("A4")
        Jobs.await("paper size on the PC") { "\"paperSize\":\"A4\"" in pc() && !vm.printSettingsSyncing.value }
        // The chosen size moves to the front of the view model's paper sizes.
        assertEquals("A4", vm.printSettings.value!!.paperSizes.first())
        Jobs.tap("直接打印")
        // The method counts as set only once the PC has confirmed it and syncing has stopped.
        Jobs.await("method confirmed by the PC") { !vm.printSettingsSyncing.value && vm.printSettings.value?.printMethod == "direct" }
        assertTrue("\"printMethod\":\"direct\"" in pc())
        // a method the PC refuses: its message shows in the sheet's own window, over the sheet
        vm.setPrintMethod("dyeSub")
        Jobs.await("refusal shown on the sheet") { Jobs.screenTexts(Jobs.windows().last()).any { it.startsWith("切换未生效") } }
        Jobs.tap("白边竖版")
        Jobs.tap("确认应用")
        Jobs.await("portrait template applied on the PC") { "\"portrait\":\"frame-p\"" in pc() && !vm.printSettingsSyncing.value }
        // The applied template is marked as applied for portrait.
        assertEquals("portrait", vm.printSettings.value!!.templates.single { it.id == "frame-p" }.appliedAs)
        // The expected quiet flag is the inverse of the current mode. For example, if printMode is
        // false, the tap must leave quiet true on the PC.
        val quiet = !vm.printMode.value
        Jobs.tap("安静打印")
        Jobs.await("print mode on the PC") { !vm.isPrintModeSyncing.value && "\"quiet\":$quiet" in Jobs.get("${Jobs.printServer}/printMode") }
    }

    @Test
    @Config(shadows = [ShadowStandInUsbConnection::class], qualifiers = PHONE)
    fun j18_cloudPrintShowsItsProgressAndAFailedOneIsRetried() {
        // Attaches the camera before sign-in, and the test then waits for the view model to report
        // it connected.
        PtpCameraStandIn.attach(RuntimeEnvironment.getApplication())
        val vm = signedIn().viewModel
        Jobs.await("camera connected over USB", 30_000) { vm.cameraConnected.value }
        // no print method chosen yet: a shot stays out of the print list
        PtpCameraStandIn.shoot("DSCF0100.JPG", Jobs.jpegBytes())
        // The log names the shot that was ignored.
        Jobs.await("shot left out") { vm.logs.value.any { "未选择打印方式，已忽略相机照片：DSCF0100.JPG" in it.message } }
        Jobs.tap("云打印")
        Jobs.tap("连接")
        // One remaining window means the pairing sheet has closed.
        Jobs.await("cloud print connected, pairing sheet closed") { vm.cloudPcOnline.value && Jobs.windows().size == 1 }
        PtpCameraStandIn.shoot("DSCF0101.JPG", Jobs.jpegBytes())
        PtpCameraStandIn.shoot("DSCF0102.JPG", ByteArray(4096) { 0x5A }) // a damaged file: no image in it
        Jobs.await("both shots in the print list") { vm.cameraPhotosInActivePool.value.size == 2 }
        // Sorting by name makes DSCF0101 the good shot and DSCF0102 the damaged one.
        val (good, damaged) = vm.cameraPhotosInActivePool.value.sortedBy { it.name }
        Jobs.await("shots shown") { Jobs.shown(good.name) && Jobs.shown(damaged.name) }

        // Long taps select both shots, and ＋ raises each to 2 copies. The button counts photos, so
        // it reads 打印 2 张.
        Jobs.tap(good.name, long = true)
        Jobs.tap(damaged.name, long = true) // in the grid: the strip above holds the same photo, where a tap opens it
        Jobs.tap("＋")
        Jobs.tap("打印 2 张")
        // The good shot reports 2 copies printed, and its cell shows 2 张.
        Jobs.await("the good one printed, its count on its cell", 40_000) { Jobs.allTexts().any { "打印完成（2 张）" in it } && Jobs.shown("2 张") }
        Jobs.await("the damaged one failed", 40_000) { Jobs.allTexts().any { "照片无法解码" in it } }
        // The damaged shot's progress entry must end failed.
        val failed = vm.cloudPrintProgress.value.single { it.localPhotoId == damaged.id }
        assertEquals("failed", failed.status)
        // listed again, it stays failed
        val tasks = { Jobs.get("${Jobs.backend}/photolive/api/v1/web/print-tasks?ids=${failed.taskId}", vm.localStorage.getAuthToken()) }
        // Fetched twice, the task reads failed both times, so listing it does not change its
        // status.
        repeat(2) { assertTrue(tasks().contains("\"status\":\"failed\"")) }

        Jobs.tap("重试")
        Jobs.await("retried as a new task on the backend") {
            // The retry gets a task id greater than the failed one's.
            vm.cloudPrintProgress.value.any { it.localPhotoId == damaged.id && it.taskId > failed.taskId }
        }

        // the PC's templates on the cloud sheet: one chosen
        Jobs.tap("打印设置")
        Jobs.tap("白边横版")
        Jobs.tap("确认应用")
        // The selected template's key is checked first on the view model, then in the backend's
        // print settings.
        Jobs.await("template chosen on the cloud") { vm.cloudPrintSettings.value?.templates?.firstOrNull { it.selected }?.key == "frame-l" }
        assertTrue("\"template\":\"frame-l\"" in Jobs.get("${Jobs.backend}/photolive/api/v1/web/print-settings", vm.localStorage.getAuthToken()))
    }

    @Test
    @Config(qualifiers = PHONE)
    fun j19_theReprintPageCountsAsThePcDoes() {
        val name = "reprint_${System.nanoTime()}.jpg"
        putOnPc(name)
        val vm = signedIn().viewModel
        vm.connect(Jobs.printServer)
        Jobs.await("connected to the PC") { vm.connectionState.value.isConnected && !vm.isConnecting.value }
        Jobs.tap("局域网打印")
        Jobs.await("PC's photo shown") { Jobs.shown(name) }
        Jobs.tap(name, long = true)
        Jobs.tap("＋")
        Jobs.tap("打印 1 张")
        // One photo with one ＋ goes out as 2 copies, so printedCount is 2.
        Jobs.await("printed twice on the PC") { "\"fileName\":\"$name\",\"printedCount\":2" in Jobs.get("${Jobs.printServer}/operated") }

        Jobs.tap("补打与跳过")
        Jobs.await("on the reprint page") { Jobs.shown("已打印 2 张") }
        Jobs.tap(name)
        // Two taps on ＋ raise the reprint from 1 to 3 copies, taking the PC from 2 to 5.
        repeat(2) { Jobs.tap("＋") }
        Jobs.tap("确定")
        Jobs.await("reprinted ×3 on the PC") { "\"fileName\":\"$name\",\"printedCount\":5" in Jobs.get("${Jobs.printServer}/operated") }
        Jobs.await("the page counts as the PC") { Jobs.shown("已打印 5 张") }
        // 8 would be the PC's 5 plus the 3 just reprinted counted again. The page must show the
        // PC's figure instead.
        assertTrue(!Jobs.shown("已打印 8 张"))
    }

    @Test
    fun j19_pcPoolPagePrintsReprintsSkipsAndRecovers() {
        val name = "pool_${System.nanoTime()}.jpg"
        putOnPc(name)
        // what the PC has done with it
        fun onPc() = JSONArray(Jobs.get("${Jobs.printServer}/operated")).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
            .firstOrNull { it.getString("fileName") == name }
        signedIn()
        Jobs.tap("云打印")
        Jobs.await("cloud print's pairing sheet") { "关闭" in Jobs.allTexts() }
        Jobs.tap("关闭")
        Jobs.await("sheet closed") { "关闭" !in Jobs.allTexts() }
        Jobs.tap("电脑打印池")
        // The pool has loaded once the project shows and neither the loading text nor the empty
        // text is on screen.
        Jobs.await("the PC's project and its photos") { "默认项目" in Jobs.allTexts() && "加载中…" !in Jobs.allTexts() && "暂无照片" !in Jobs.allTexts() }
        Jobs.tapLastGridItem()
        // The viewer must show the uploaded name, which confirms that the last grid item was this
        // photo.
        Jobs.await("viewer on the photo") { name in Jobs.allTexts() }

        Jobs.tap("打印")
        Jobs.await("printed once on the PC") { onPc()?.optInt("printedCount") == 1 }
        Jobs.await("pool refreshed: reprint offered") { "补打" in Jobs.allTexts() && "已打印 1 张" in Jobs.allTexts() }
        Jobs.tap("＋")
        Jobs.tap("补打")
        // ＋ makes the reprint 2 copies: 1 + 2 = 3.
        Jobs.await("reprinted twice") { onPc()?.optInt("printedCount") == 3 }
        Jobs.await("pool refreshed") { "已打印 3 张" in Jobs.allTexts() }
        Jobs.tap("跳过")
        Jobs.await("skipped on the PC") { onPc()?.optBoolean("skipped") == true }
        Jobs.await("recover offered") { "恢复" in Jobs.allTexts() }
        Jobs.tap("恢复")
        // Recovering clears skipped and prints twice more: 3 + 2 = 5.
        Jobs.await("recovered and printed twice") { onPc()?.let { !it.getBoolean("skipped") && it.getInt("printedCount") == 5 } == true }
    }

    @Test
    fun j18_albumPhotoIsPrintedFromThePhotoManagersPreview() {
        val activity = signedIn()
        val live = ViewModelProvider(activity)[PhotoLiveViewModel::class.java]
        var albumId: Int? = null
        // The album and its uploaded photo are set up through the view model directly. The
        // on-screen part starts at the 照片直播 tab.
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
        // The manager holds only the uploaded photo, so the last grid item is that photo.
        Jobs.tapLastGridItem()
        Jobs.await("photo's preview") { "裁切" in Jobs.allTexts() }
        Jobs.tap("打印")
        Jobs.await("print count asked") { "打印照片" in Jobs.allTexts() }
        Jobs.tap("＋")
        // The wait ends when 2 shows as the copy count.
        Jobs.await("two copies") { "2" in Jobs.allTexts() }
        Jobs.tap("打印")
        Jobs.await("print task submitted") { activity.viewModel.toastMessage.value == "已提交打印任务（2 张），电脑将自动合成打印" }
        val tasks = Jobs.get("${Jobs.backend}/photolive/api/v1/web/print-tasks?album_id=$albumId", live.getAuthToken())
        // The backend's print tasks for the album must carry print_count 2.
        assertTrue(tasks, tasks.contains("\"print_count\":2"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = PHONE)
    fun j16_photoCroppedInThePrintViewerIsPrintedCropped() {
        val vm = Jobs.start().get().viewModel
        vm.connect(Jobs.printServer)
        Jobs.await("connected to the PC") { vm.connectionState.value.isConnected && !vm.isConnecting.value }
        Jobs.tap("局域网打印")
        // the camera hands a photo over, as its Wi-Fi upload does
        val name = "crop_${System.nanoTime()}.jpg"
        // A 640×480 photo in the FTP staging directory. Cropping it to a square should leave
        // 480×480.
        val file = Jobs.jpegFile(PhotoPool.ftpStagingDir(RuntimeEnvironment.getApplication()), name, w = 640, h = 480)
        // The photo comes in with an ftp: id, which is the key its crop override is stored under.
        vm.onPhotoReceived(CameraPhoto(id = "ftp:$name", name = name, size = file.length(), dateTaken = System.currentTimeMillis(),
            originalPath = file.absolutePath, isDownloaded = true))
        Jobs.await("photo in the print pool") { vm.cameraPhotosInActivePool.value.any { it.name == name } }

        Jobs.tapLastGridItem()
        Jobs.await("viewer") { "编辑" in Jobs.allTexts() }
        Jobs.tap("编辑")
        Jobs.await("edit bar") { "裁切" in Jobs.allTexts() }
        Jobs.tap("裁切")
        Jobs.cropToSquare()
        // photoEditOverridePaths maps the photo's id to the cropped copy that is used for
        // printing.
        Jobs.await("cropped copy is the photo's print source") { vm.photoEditOverridePaths["ftp:$name"] != null }
        Jobs.await("crop page closed") { "1:1" !in Jobs.allTexts() }
        Jobs.tap("打印")
        // The file names the PC lists, in order. A name's index in this list is also its preview
        // index.
        fun pcList() = JSONArray(Jobs.get("${Jobs.printServer}/list")).let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("filename") } }
        // under the photo's own name, not that of its cropped copy
        Jobs.await("uploaded to the PC") { pcList().any { name in it } }
        // Exactly one entry contains the name, and that entry is the name itself.
        assertEquals(name, pcList().single { name in it })
        val index = pcList().indexOf(name)
        // The preview of the file as the PC holds it is read whole and then decoded.
        val printed = OkHttpClient().newCall(Request.Builder().url("${Jobs.printServer}/api/print/preview/$index").build()).execute().use { it.body!!.bytes() }
        val bitmap = BitmapFactory.decodeByteArray(printed, 0, printed.size)
        assertEquals(480, bitmap.width)
        assertEquals(480, bitmap.height)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = PHONE)
    fun j16_pcPhotoEditedInThePrintViewerReplacesThePcsCopyUntilRestored() {
        val name = "tone_${System.nanoTime()}.jpg"
        putOnPc(name)
        val vm = Jobs.start().get().viewModel
        vm.connect(Jobs.printServer)
        Jobs.await("connected to the PC") { vm.connectionState.value.isConnected && !vm.isConnecting.value }
        vm.refresh()
        // The name must appear among the view model's server file names, whose order gives the
        // preview index.
        Jobs.await("PC's photo listed") { name in vm.serverFileNames.value }
        // Downloads the PC's preview bytes for the photo. They are compared by content, not
        // decoded.
        fun onPc() = OkHttpClient().newCall(Request.Builder().url("${Jobs.printServer}/api/print/preview/${vm.serverFileNames.value.indexOf(name)}").build())
            .execute().use { it.body!!.bytes() }
        // Kept to compare against after the filter is saved and again after the original is
        // restored.
        val original = onPc()

        Jobs.tap("局域网打印")
        Jobs.tap(name)
        // 编辑 works on the PC's preview: its image (described by the photo's name, as the viewer's title is written) once loaded
        Jobs.await("viewer shows the PC's preview") { Jobs.nodes(Jobs.semanticsRoot(Jobs.windows().last())!!).any { name in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() } }
        Jobs.tap("编辑")
        Jobs.await("edit bar") { "滤镜" in Jobs.allTexts() }
        Jobs.tap("滤镜")
        Jobs.await("filter previewed") { "保存" in Jobs.allTexts() }
        Jobs.tap("保存")
        // The PC's preview differs from the original once the filtered copy has replaced it.
        Jobs.await("the PC prints the filtered copy") { !onPc().contentEquals(original) }
        Jobs.await("original can be restored") { "恢复原图" in Jobs.allTexts() }
        Jobs.tap("恢复原图")
        // Restoring brings back preview bytes identical to the original.
        Jobs.await("the PC's original is back") { onPc().contentEquals(original) }
    }

    private companion object {
        /**
         * The NSD service type the app discovers the PC under. The test uses it to look up the
         * app's discovery listeners.
         */
        const val SERVICE = "_koalaprint._tcp."
        /** A phone's screen, so that the print list shows the PC's photos that earlier tests left there (Robolectric's default is 320×470 dp). */
        const val PHONE = "w411dp-h891dp"
    }
}
