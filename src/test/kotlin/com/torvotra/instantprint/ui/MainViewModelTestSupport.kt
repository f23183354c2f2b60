package com.torvotra.instantprint.ui

import android.app.Application
import android.graphics.Bitmap
import android.os.Looper
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration

/** Test helpers for the MainViewModel tests: a view model on the test application, waiting, a JPEG. */
internal object Vm {
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun create(): MainViewModel = MainViewModel(app).also { idle() }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Runs the main looper until [done] holds: its clock moves on 100 ms a round (the view model's delays), while
     * network work on IO threads runs in real time.
     */
    fun await(what: String, timeoutMs: Long = 15_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out waiting for: $what")
    }

    fun jpegBytes(color: Int = 0xFF3366CC.toInt(), w: Int = 64, h: Int = 48): ByteArray {
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        return ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    }

    fun jpegFile(dir: File, name: String, color: Int = 0xFF3366CC.toInt()): File =
        File(dir.apply { mkdirs() }, name).apply { writeBytes(jpegBytes(color)) }

    /** The PC print server stand-in's address (started by the test run's stand-in listener). */
    val printServer: String get() = System.getProperty("torvotra.printserver") ?: error("PC print server stand-in not started")

    /** Puts a photo on the PC print server stand-in, as the PC's own folder would. */
    fun putOnPrintServer(name: String) {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("photo", name, jpegBytes().toRequestBody("image/jpeg".toMediaType()))
            .build()
        OkHttpClient().newCall(Request.Builder().url("$printServer/uploadPhoto").post(body).build()).execute().use {
            check(it.isSuccessful) { "stand-in upload failed: ${it.code}" }
        }
    }

    fun printServerGet(path: String): String =
        OkHttpClient().newCall(Request.Builder().url("$printServer/$path").build()).execute().use { it.body!!.string() }
}
