package com.torvotra.instantprint.jobs

import android.view.View
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import com.torvotra.instantprint.data.camera.UsbConnectionMode
import com.torvotra.instantprint.data.camera.ftp.FtpCameraServer
import com.torvotra.instantprint.data.local.LocalStorage
import com.torvotra.instantprint.stubs.BackendStub
import com.torvotra.instantprint.stubs.camera.MassStorageStandIn
import com.torvotra.instantprint.stubs.camera.PtpCameraStandIn
import com.torvotra.instantprint.stubs.camera.ShadowStandInUsbConnection
import com.torvotra.instantprint.ui.MainActivity
import com.torvotra.instantprint.ui.PhotoLiveViewModel
import com.torvotra.instantprint.ui.createAlbum
import com.torvotra.instantprint.ui.login
import com.torvotra.instantprint.ui.stopFtpCameraServer
import org.apache.commons.net.ftp.FTP
import org.apache.commons.net.ftp.FTPClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.ByteArrayInputStream
import java.io.File

/**
 * Camera (J8–J11): photos from a camera into the list of the MainViewModel that MainActivity makes, from the screens:
 * the album's 直播设置 (USB mode, 读取相机, Wi-Fi camera, 相机自检), its 遥控拍摄 entry and page, and the read prompt
 * and camera album that pop up over any tab.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowStandInUsbConnection::class])
class CameraJobsTest {

    /**
     * Logs out and closes each started activity after every test, which ends its view models'
     * camera work.
     */
    @After
    fun finish() = Jobs.finish()

    private fun withUsbCamera(canon: Boolean = false): MainActivity {
        PtpCameraStandIn.attach(RuntimeEnvironment.getApplication(), canon)
        val activity = Jobs.start().get()
        // Up to 30 s, because the USB connection is made asynchronously after the start.
        Jobs.await("camera connected over USB", 30_000) { activity.viewModel.cameraConnected.value }
        return activity
    }

    /** Signs in with an album made and opens it from the 照片直播 tab, where the camera's settings are. */
    private fun MainActivity.inAlbumWorkspace(name: String): View {
        viewModel.login(BackendStub.ACCOUNT, BackendStub.PASSWORD)
        Jobs.await("signed in") { viewModel.currentUser.value != null }
        var id: Int? = null
        // The album is made through PhotoLiveViewModel rather than the screens; the callback gets
        // the new id, which the next wait checks.
        ViewModelProvider(this)[PhotoLiveViewModel::class.java].createAlbum(name, "", "2026-12-16", "", null, null) { id = it }
        Jobs.await("album created") { id != null }
        val decor = window.decorView
        Jobs.click(decor, "照片直播")
        Jobs.await("album listed") { name in Jobs.screenTexts(decor) }
        Jobs.click(decor, name)
        // The album's card with its entry shows in a window of its own, so the wait reads every
        // window's texts and tap searches all windows.
        Jobs.await("album's card") { "进入照片直播" in Jobs.allTexts() }
        Jobs.tap("进入照片直播")
        Jobs.await("album workspace") { "直播设置" in Jobs.screenTexts(decor) }
        return decor
    }

    /**
     * The name without its extension must start with the expected one's, e.g. DSCF1001.JPG matches
     * a listed DSCF1001_1.jpg, and the original file must exist and hold the same bytes.
     */
    private fun MainActivity.listed(bytes: ByteArray, name: String) = viewModel.cameraPhotos.value.any { p ->
        p.name.substringBefore('.').startsWith(name.substringBefore('.')) && p.originalPath?.let { File(it).takeIf(File::exists)?.readBytes()?.contentEquals(bytes) } == true
    }

    @Test
    fun j8_newShotOfTheUsbCameraEntersThePhotoList() {
        val activity = withUsbCamera()
        // the print list takes camera photos once a print method is chosen
        Jobs.tap("局域网打印")
        // The default colour here; other shots use colours of their own, so their bytes differ.
        val bytes = Jobs.jpegBytes()
        PtpCameraStandIn.shoot("DSCF1001.JPG", bytes)
        Jobs.await("shot in the list") { activity.listed(bytes, "DSCF1001.JPG") }
    }

    @Test
    fun j9_remoteShootButtonTakesThePictureIntoTheList() {
        val activity = withUsbCamera()
        val decor = activity.inAlbumWorkspace("遥控拍摄相册")
        // the FUJIFILM has no view finder over USB: the page stays shut and says so
        Jobs.click(decor, "遥控拍摄")
        Jobs.await("the page's refusal shown") { Jobs.allTexts().any { it.startsWith("当前相机不支持实时取景") } }
        val bytes = Jobs.jpegBytes(0xFF22AA44.toInt())
        PtpCameraStandIn.nextRemoteShot = "DSCF1002.JPG" to bytes
        // 拍摄 on the workspace triggers the capture even though the remote shooting page stayed
        // shut.
        Jobs.click(decor, "拍摄")
        Jobs.await("remote shot in the list") { activity.listed(bytes, "DSCF1002.JPG") }
    }

    @Test
    fun j9_remoteShootPageShowsTheCanonViewFinder() {
        val activity = withUsbCamera(canon = true)
        val vm = activity.viewModel
        val decor = activity.inAlbumWorkspace("取景相册")
        // A 160×120 frame, so a view finder bitmap 160 wide can only have come from it.
        PtpCameraStandIn.viewFinderFrame = Jobs.jpegBytes(0xFF00CC66.toInt(), 160, 120)
        Jobs.click(decor, "遥控拍摄")
        // Both must hold: the view model's bitmap has the frame's width and the page shows a node
        // described as 实时取景.
        Jobs.await("view finder frame on the page") {
            vm.liveViewBitmap.value?.width == 160 &&
                Jobs.nodes(Jobs.semanticsRoot(decor)!!).any { it.config.getOrNull(SemanticsProperties.ContentDescription) == listOf("实时取景") }
        }
        Jobs.click(decor, "对焦")
        Jobs.await("focus locked") { !vm.isFocusing.value && "已合焦" in Jobs.screenTexts(decor) }
        val bytes = Jobs.jpegBytes(0xFF3366CC.toInt())
        PtpCameraStandIn.nextRemoteShot = "IMG_0001.JPG" to bytes
        Jobs.click(decor, "拍摄")
        Jobs.await("shutter released") { !vm.isCapturing.value && "拍摄中…" !in Jobs.screenTexts(decor) }
        Jobs.click(decor, "关闭")
        Jobs.await("page closed") { "对焦" !in Jobs.screenTexts(decor) }
        // Closing the page clears the view finder bitmap.
        assertEquals(null, vm.liveViewBitmap.value)
        // the Canon tells of the new photo in its event poll, which runs while no view finder does
        Jobs.await("the Canon's shot in the list") { activity.listed(bytes, "IMG_0001.JPG") }
    }

    /**
     * Three JPEGs of distinct colours, keyed by file name in insertion order; both j10 tests use
     * this card.
     */
    private val card = linkedMapOf(
        "DSCF3001.JPG" to Jobs.jpegBytes(0xFF112233.toInt()),
        "DSCF3002.JPG" to Jobs.jpegBytes(0xFF445566.toInt()),
        "DSCF3003.JPG" to Jobs.jpegBytes(0xFF778899.toInt()),
    )

    @Test
    fun j10_cardReaderInReadModeOffersItsPhotosAndImportsTheChosenTwo() {
        val app = RuntimeEnvironment.getApplication()
        // With MTP saved before the start, the reader is read as mass storage from the outset.
        LocalStorage(app).saveUsbConnectionMode(UsbConnectionMode.MTP) // 「USB 读取」, chosen before
        MassStorageStandIn.attach(app, card)
        val activity = Jobs.start().get()
        Jobs.tap("局域网打印")
        // Three is the card's size; up to 30 s for the reader to connect and be scanned.
        Jobs.await("read prompt", 30_000) { "检测到 3 张照片未读取" in Jobs.allTexts() }
        // Chooses manual reading and confirms it, which opens the camera album.
        Jobs.tap("手动读取")
        Jobs.tap("确定")
        Jobs.await("camera album with the card's photos") { Jobs.allTexts().containsAll(card.keys) }
        Jobs.tap("DSCF3001.JPG")
        Jobs.tap("DSCF3003.JPG")
        Jobs.await("two chosen") { "已选 2 张" in Jobs.allTexts() }
        Jobs.tap("导入所选")
        Jobs.await("the chosen two in the list") {
            activity.listed(card.getValue("DSCF3001.JPG"), "DSCF3001.JPG") && activity.listed(card.getValue("DSCF3003.JPG"), "DSCF3003.JPG")
        }
        // The photo not chosen must stay out of the list.
        assertFalse(activity.listed(card.getValue("DSCF3002.JPG"), "DSCF3002.JPG"))
    }

    @Test
    fun j10_readCameraButtonOpensThePromptAndTheCameraAlbum() {
        MassStorageStandIn.attach(RuntimeEnvironment.getApplication(), card)
        val activity = Jobs.start().get()
        // No mode is saved before this start, unlike the test above.
        Jobs.await("card reader connected", 30_000) { activity.viewModel.cameraConnected.value }
        val decor = activity.inAlbumWorkspace("读卡相册")
        Jobs.click(decor, "直播设置")
        Jobs.await("live settings") { "相机连接" in Jobs.screenTexts(decor) }
        Jobs.click(decor, "读取相机")
        // in 遥控拍摄 mode the reader is switched to 「USB 读取」 and found there again
        Jobs.await("manual read prompt", 30_000) { "卡内共 3 张照片可读取" in Jobs.allTexts() }
        // 读取相机 has saved the mode as MTP.
        assertEquals(UsbConnectionMode.MTP, activity.viewModel.usbConnectionMode.value)
        Jobs.tap("手动读取")
        Jobs.tap("确定")
        Jobs.await("camera album with the card's photos") { Jobs.allTexts().containsAll(card.keys) }
    }

    @Test
    fun j11_wifiCameraSetUpInTheLiveSettingsUploadsPhotosThatKeepTheirNames() {
        val activity = Jobs.start().get()
        val vm = activity.viewModel
        val decor = activity.inAlbumWorkspace("FTP相册")
        Jobs.click(decor, "直播设置")
        Jobs.await("live settings") { "相机连接" in Jobs.screenTexts(decor) }
        Jobs.toggle(decor, "Wi-Fi 相机（FTP）")
        // The finally block stops the server whether or not a step fails, so it does not outlive
        // the test.
        try {
            Jobs.await("FTP server running") { vm.ftpServerRunning.value && vm.ftpCandidateIps.value.isNotEmpty() }
            val ip = vm.ftpCandidateIps.value.first()
            Jobs.click(decor, ip)
            // indexOfLast gives -1 for a missing message, so this holds only when a start on the
            // chosen address is logged after the switch to it, e.g. switch at 5 and start at 8.
            Jobs.await("FTP server restarted on the chosen address") {
                vm.logs.value.map { it.message }.let { m ->
                    m.indexOfLast { it.startsWith("FTP 服务器已启动 - $ip:") } > m.indexOfLast { it.startsWith("FTP 本机 IP 已切换为 $ip") }
                }
            }
            // The address shown carries port 2223.
            Jobs.await("FTP address shown") { "相机 FTP 地址 $ip 端口 2223" in Jobs.screenTexts(decor) }
            Jobs.click(decor, "相机自检")
            Jobs.await("self-check names the address") { "已启动，相机填 $ip:2223 / kl / 1234" in Jobs.allTexts() }
            Jobs.tap("完成")

            val bytes = Jobs.jpegBytes(0xFFAA8800.toInt())
            val ftp = FTPClient()
            // Connects to localhost on the server's port with its default login, as a camera does.
            ftp.connect("localhost", FtpCameraServer.FTP_PORT)
            assertTrue(ftp.login(FtpCameraServer.DEFAULT_USERNAME, FtpCameraServer.DEFAULT_PASSWORD))
            // Passive mode with binary transfer, so the JPEG bytes arrive unchanged.
            ftp.enterLocalPassiveMode()
            ftp.setFileType(FTP.BINARY_FILE_TYPE)
            assertTrue(ftp.storeFile("DSC_2001.JPG", ByteArrayInputStream(bytes)))
            // a camera that uploads into its own folder
            val inFolder = Jobs.jpegBytes(0xFF0088AA.toInt())
            // A DCIM folder made on the server, to upload into as a camera that keeps its own
            // folder does.
            assertTrue(ftp.makeDirectory("DCIM") && ftp.changeWorkingDirectory("DCIM"))
            assertTrue(ftp.storeFile("DSC_2002.JPG", ByteArrayInputStream(inFolder)))
            ftp.logout(); ftp.disconnect()
            // Both photos must be listed under exactly the uploaded names, including the one
            // uploaded into DCIM.
            Jobs.await("FTP photos in the list under their own names") {
                listOf("DSC_2001.JPG" to bytes, "DSC_2002.JPG" to inFolder).all { (name, data) ->
                    vm.cameraPhotos.value.any { it.name == name && it.originalPath?.let { p -> File(p).readBytes().contentEquals(data) } == true }
                }
            }
        } finally {
            // Stops the server through the view model and waits until it reports stopped.
            vm.stopFtpCameraServer()
            Jobs.await("FTP server stopped") { !vm.ftpServerRunning.value }
        }
    }
}
