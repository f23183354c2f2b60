/*
 * Runs the app's FTP server inside the test process and uploads to it with a real Apache Commons
 * Net client over localhost. Photos the server reports go into a list that the tests check. Each
 * test starts the server before it and stops it after, with the received callback set before
 * start.
 */
package com.torvotra.instantprint.data.camera.ftp

import android.graphics.Bitmap
import android.os.Looper
import com.torvotra.instantprint.data.model.CameraPhoto
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import org.apache.commons.net.ftp.FTP
import org.apache.commons.net.ftp.FTPClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A camera on Wi-Fi: a real FTP client uploads to the app's own FTP server on port 2223. */
@RunWith(RobolectricTestRunner::class)
class FtpCameraServerTest {

    private val app = RuntimeEnvironment.getApplication()
    private val server = FtpCameraServer(app)
    private val received = mutableListOf<CameraPhoto>()

    @Before
    fun start() {
        server.onPhotoReceived = { received.add(it) }
        // The app itself may hold the port with its own server (FtpServerHolder), as on a phone,
        // and an app left from an earlier test may still be starting one.
        val deadline = System.currentTimeMillis() + 10_000
        var started = false
        // Retries for up to 10 s, clearing the holder's server before each attempt and waiting 200
        // ms after a failed start.
        while (!started && System.currentTimeMillis() < deadline) {
            FtpServerHolder.stopAndClear()
            started = server.start()
            if (!started) Thread.sleep(200)
        }
        assertTrue(started)
    }

    @After
    fun stop() {
        server.stop()
    }

    private fun jpeg(): ByteArray {
        val bmp = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888)
        return ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    }

    /**
     * Logs in, switches to passive mode and binary type, then stores the bytes. It returns false
     * when login or the store is refused, and after connecting it always logs out and disconnects.
     */
    private fun upload(name: String, bytes: ByteArray, user: String = FtpCameraServer.DEFAULT_USERNAME, pass: String = FtpCameraServer.DEFAULT_PASSWORD): Boolean {
        val ftp = FTPClient()
        ftp.connect("localhost", FtpCameraServer.FTP_PORT)
        try {
            if (!ftp.login(user, pass)) return false
            ftp.enterLocalPassiveMode()
            ftp.setFileType(FTP.BINARY_FILE_TYPE)
            return ftp.storeFile(name, ByteArrayInputStream(bytes))
        } finally {
            runCatching { ftp.logout() }
            ftp.disconnect()
        }
    }

    /**
     * Pumps the main looper until count photos are reported or 5 s pass, so callbacks posted to
     * the main thread run; it does not fail on timeout.
     */
    private fun awaitReceived(count: Int) {
        val deadline = System.currentTimeMillis() + 5000
        while (received.size < count && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun truncatedUploadIsDroppedAndNonImageIgnored() {
        val bytes = jpeg()
        // Half of a valid JPEG, which the server must drop.
        upload("CUT_0002.JPG", bytes.copyOf(bytes.size / 2))
        upload("NOTE.TXT", "x".toByteArray())
        // Waits the full 5 s for a photo that should never arrive, so a late report would still
        // show in the check below.
        awaitReceived(1)
        assertTrue(received.isEmpty())
    }

    @Test
    fun wrongPasswordIsRefused() {
        assertFalse(upload("DSC_0003.JPG", jpeg(), pass = "wrong"))
        assertTrue(received.isEmpty())
    }
}
