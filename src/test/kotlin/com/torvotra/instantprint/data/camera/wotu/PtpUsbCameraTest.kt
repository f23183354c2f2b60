package com.torvotra.instantprint.data.camera.wotu

import android.graphics.Bitmap
import com.torvotra.instantprint.data.camera.CameraBrand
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

/** A camera on USB (PTP stand-in): connect through the factory's PTP route and take in a new photo. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowStandInUsbConnection::class])
class PtpUsbCameraTest {

    private fun jpeg(): ByteArray {
        val bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)
        return ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    }

    @Test
    fun connectOverUsbAndTakeInNewPhoto() {
        val app = RuntimeEnvironment.getApplication()
        PtpCameraStandIn.attach(app)
        val manager = CameraManagerFactory.createCameraManager(app, CameraBrand.FUJIFILM)
        assertTrue(manager is WotuCameraManager)
        val received = LinkedBlockingQueue<CameraPhoto>()
        (manager as CameraPhotoCallbackHost).onPhotoCaptured = { received.add(it) }
        runBlocking {
            val cameras = manager.discoverCameras().getOrThrow()
            assertEquals(CameraBrand.FUJIFILM, cameras.single().brand)
            manager.connectToCamera(cameras.single()).getOrThrow()
        }
        assertTrue(manager.connectionState.value.isConnected)

        val bytes = jpeg()
        PtpCameraStandIn.shoot("DSCF0001.JPG", bytes)
        val photo = received.poll(15, TimeUnit.SECONDS)
        assertNotNull("no photo taken in", photo)
        assertTrue(File(photo!!.originalPath!!).readBytes().contentEquals(bytes))
        runBlocking { manager.disconnect() }
    }
}
