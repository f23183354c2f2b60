package com.torvotra.instantprint.data.camera.wotu

import android.graphics.Bitmap
import com.torvotra.instantprint.data.camera.CameraBrand
import com.torvotra.instantprint.data.camera.CameraManager
import com.torvotra.instantprint.data.camera.CameraManagerFactory
import com.torvotra.instantprint.data.camera.CameraPhotoCallbackHost
import com.torvotra.instantprint.data.model.CameraPhoto
import com.torvotra.instantprint.stubs.camera.PtpCameraStandIn
import com.torvotra.instantprint.stubs.camera.ShadowStandInUsbConnection
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** A camera on USB (PTP stand-in): connect through the factory's PTP route, take in a new photo, shoot remotely. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowStandInUsbConnection::class])
class PtpUsbCameraTest {

    private fun jpeg(): ByteArray {
        val bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)
        return ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    }

    private val received = LinkedBlockingQueue<CameraPhoto>()

    private fun connect(): CameraManager {
        val app = RuntimeEnvironment.getApplication()
        PtpCameraStandIn.attach(app)
        val manager = CameraManagerFactory.createCameraManager(app, CameraBrand.FUJIFILM)
        assertTrue(manager is WotuCameraManager)
        (manager as CameraPhotoCallbackHost).onPhotoCaptured = { received.add(it) }
        runBlocking {
            val cameras = manager.discoverCameras().getOrThrow()
            assertEquals(CameraBrand.FUJIFILM, cameras.single().brand)
            manager.connectToCamera(cameras.single()).getOrThrow()
        }
        assertTrue(manager.connectionState.value.isConnected)
        return manager
    }

    @Test
    fun connectOverUsbAndTakeInNewPhoto() {
        val manager = connect()

        val bytes = jpeg()
        PtpCameraStandIn.shoot("DSCF0001.JPG", bytes)
        val photo = received.poll(15, TimeUnit.SECONDS)
        assertNotNull("no photo taken in", photo)
        assertTrue(File(photo!!.originalPath!!).readBytes().contentEquals(bytes))
        runBlocking { manager.disconnect() }
    }

    @Test
    fun remoteShootTakesInTheShot() {
        val manager = connect()
        val bytes = jpeg()
        PtpCameraStandIn.nextRemoteShot = "DSCF0002.JPG" to bytes
        assertTrue(runBlocking { manager.triggerCapture() }.isSuccess)
        val photo = received.poll(15, TimeUnit.SECONDS)
        assertNotNull("no photo taken in", photo)
        assertEquals("DSCF0002.JPG", photo!!.name)
        assertTrue(File(photo.originalPath!!).readBytes().contentEquals(bytes))
        runBlocking { manager.disconnect() }
    }
}
