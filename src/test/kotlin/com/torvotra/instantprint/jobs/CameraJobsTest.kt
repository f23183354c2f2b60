package com.torvotra.instantprint.jobs

import com.torvotra.instantprint.data.camera.ftp.FtpCameraServer
import com.torvotra.instantprint.stubs.camera.MassStorageStandIn
import com.torvotra.instantprint.stubs.camera.PtpCameraStandIn
import com.torvotra.instantprint.stubs.camera.ShadowStandInUsbConnection
import com.torvotra.instantprint.ui.MainActivity
import com.torvotra.instantprint.ui.captureRemoteShoot
import com.torvotra.instantprint.ui.closeRemoteShoot
import com.torvotra.instantprint.ui.openRemoteShoot
import com.torvotra.instantprint.ui.handleCameraReadChoice
import com.torvotra.instantprint.ui.startFtpCameraServer
import com.torvotra.instantprint.ui.stopFtpCameraServer
import org.apache.commons.net.ftp.FTP
import org.apache.commons.net.ftp.FTPClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.ByteArrayInputStream
import java.io.File

/** Camera (J8–J11): photos from a camera into the list of the MainViewModel that MainActivity makes. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowStandInUsbConnection::class])
class CameraJobsTest {

    @After
    fun finish() = Jobs.finish()

    private fun withUsbCamera(canon: Boolean = false): MainActivity {
        PtpCameraStandIn.attach(RuntimeEnvironment.getApplication(), canon)
        val activity = Jobs.start().get()
        Jobs.await("camera connected over USB", 30_000) { activity.viewModel.cameraConnected.value }
        return activity
    }

    private fun MainActivity.listed(bytes: ByteArray, name: String) = viewModel.cameraPhotos.value.any { p ->
        p.name.substringBefore('.').startsWith(name.substringBefore('.')) && p.originalPath?.let { File(it).takeIf(File::exists)?.readBytes()?.contentEquals(bytes) } == true
    }

    @Test
    fun j8_newShotOfTheUsbCameraEntersThePhotoList() {
        val activity = withUsbCamera()
        val bytes = Jobs.jpegBytes()
        PtpCameraStandIn.shoot("DSCF1001.JPG", bytes)
        Jobs.await("shot in the list") { activity.listed(bytes, "DSCF1001.JPG") }
    }

    @Test
    fun j9_remoteShootTakesThePictureIntoTheList() {
        val activity = withUsbCamera()
        val vm = activity.viewModel
        val bytes = Jobs.jpegBytes(0xFF22AA44.toInt())
        PtpCameraStandIn.nextRemoteShot = "DSCF1002.JPG" to bytes
        vm.captureRemoteShoot()
        Jobs.await("remote shot in the list") { activity.listed(bytes, "DSCF1002.JPG") }
    }

    @Test
    fun j9_liveViewShowsTheCanonViewFinder() {
        val vm = withUsbCamera(canon = true).viewModel
        PtpCameraStandIn.viewFinderFrame = Jobs.jpegBytes(0xFF00CC66.toInt(), 160, 120)
        vm.openRemoteShoot()
        Jobs.await("view finder frame shown") { vm.liveViewBitmap.value?.width == 160 }
        vm.closeRemoteShoot()
        assertEquals(null, vm.liveViewBitmap.value)
    }

    @Test
    fun j10_cardReaderPhotosAreReadIntoThePhotoList() {
        val first = Jobs.jpegBytes(0xFF112233.toInt())
        val second = Jobs.jpegBytes(0xFF445566.toInt())
        MassStorageStandIn.attach(RuntimeEnvironment.getApplication(), linkedMapOf("DSCF3001.JPG" to first, "DSCF3002.JPG" to second))
        val activity = Jobs.start().get()
        val vm = activity.viewModel
        Jobs.await("card reader connected", 30_000) { vm.cameraConnected.value }
        var result: Pair<Int, Int>? = null
        vm.handleCameraReadChoice("auto", false, onStatus = {}, onDone = { n, total -> result = n to total })
        Jobs.await("card read") { result != null }
        Jobs.await("both photos in the list") { activity.listed(first, "DSCF3001.JPG") && activity.listed(second, "DSCF3002.JPG") }
        assertEquals(2, result!!.first)
    }

    @Test
    fun j11_photoUploadedByFtpEntersThePhotoList() {
        val activity = Jobs.start().get()
        val vm = activity.viewModel
        vm.startFtpCameraServer()
        try {
            Jobs.await("FTP server running") { vm.ftpServerRunning.value }
            val bytes = Jobs.jpegBytes(0xFFAA8800.toInt())
            val ftp = FTPClient()
            ftp.connect("localhost", FtpCameraServer.FTP_PORT)
            assertTrue(ftp.login(FtpCameraServer.DEFAULT_USERNAME, FtpCameraServer.DEFAULT_PASSWORD))
            ftp.enterLocalPassiveMode()
            ftp.setFileType(FTP.BINARY_FILE_TYPE)
            assertTrue(ftp.storeFile("DSC_2001.JPG", ByteArrayInputStream(bytes)))
            ftp.logout(); ftp.disconnect()
            Jobs.await("FTP photo in the list") { activity.listed(bytes, "DSC_2001.JPG") }
        } finally {
            vm.stopFtpCameraServer()
            Jobs.await("FTP server stopped") { !vm.ftpServerRunning.value }
        }
    }
}
