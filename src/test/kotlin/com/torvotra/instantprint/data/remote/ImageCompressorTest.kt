/*
 * Checks compression of a JPEG from a file URI at a named level. The result must be scaled down,
 * keep its proportions and fit the level's byte target. A missing source yields null.
 */
package com.torvotra.instantprint.data.remote

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ImageCompressorTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun jpeg(width: Int, height: Int): Uri {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 120, 40)) }
        // The name carries the size, so sources of different sizes do not overwrite each other in
        // the cache directory.
        val file = File(app.cacheDir, "src_${width}x$height.jpg")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        return Uri.fromFile(file)
    }

    @Test
    fun levelCapsTheLongestEdgeAndKeepsTheAspectRatio() {
        val level = "sd"
        val out = ImageCompressor.compress(app, jpeg(4800, 3200), ImageCompressor.maxEdgeFor(level), ImageCompressor.targetBytesFor(level))
        assertNotNull(out)
        // For level sd the longest edge is capped at 3000, so 4800 x 3200 scales to 3000 x 2000.
        assertEquals(3000, maxOf(out!!.width, out.height))
        assertEquals(4800.0 / 3200.0, out.width.toDouble() / out.height, 0.01)
        assertTrue(out.bytes.size <= ImageCompressor.targetBytesFor(level))
        val decoded = BitmapFactory.decodeByteArray(out.bytes, 0, out.bytes.size)
        // Decoding proves the bytes are a real image whose width matches the reported one.
        assertEquals(out.width, decoded.width)
    }

    @Test
    fun missingSourceGivesNull() {
        val missing = Uri.fromFile(File(app.cacheDir, "missing.jpg"))
        assertNull(ImageCompressor.compress(app, missing, 3000, 2L shl 20))
        assertNull(ImageCompressor.autoCompress(app, missing, 1L shl 20))
    }
}
