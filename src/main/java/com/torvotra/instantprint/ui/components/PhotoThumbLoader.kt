/*
 * Turns a local file or content URI into a downscaled, orientation-corrected bitmap. Results are
 * cached as JPEG files under the app cache directory and as decoded bitmaps in a byte-bounded
 * memory LRU. load checks memory first. It then moves to the IO dispatcher under decodeGate and
 * asks ensureThumbFile for a disk thumbnail, generating one under generateGate when missing, and
 * decodes it at a quantized size. Disk names hash the source with its size and modification time,
 * and each new thumbnail is written to a unique temp file and then renamed.
 */
package com.torvotra.instantprint.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import android.util.LruCache
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

object PhotoThumbLoader {
    private const val THUMB_MAX_PX = 512
    private const val JPEG_QUALITY = 80
    private const val MAX_DISK_FILES = 2000
    private const val MEMORY_BYTES = 16 * 1024 * 1024

    /**
     * decodeGate caps concurrent lookups and decodes in load at four; generateGate caps generation
     * at two and is taken while a decodeGate permit is already held.
     */
    internal val decodeGate = Semaphore(4)
    private val generateGate = Semaphore(2)

    // In-memory bitmap cache bounded by total byte size
    internal val memory = object : LruCache<String, Bitmap>(MEMORY_BYTES) {
        // Measuring entries by byteCount makes MEMORY_BYTES a 16 MiB budget rather than an entry
        // count.
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }
    /**
     * Counts successful thumbnail writes across all callers so pruning runs only on multiples of
     * 200.
     */
    private val writeCounter = AtomicInteger(0)

    fun trimMemory() = memory.evictAll()

    suspend fun load(context: Context, source: String, targetPx: Int, generateIfMissing: Boolean = true): Bitmap? {
        // Blank and http(s) sources return null before any cache is consulted.
        if (source.isBlank()) return null
        if (source.startsWith("http://", ignoreCase = true) ||
            source.startsWith("https://", ignoreCase = true)
        ) return null

        val bucket = quantize(targetPx)
        // Requests for 200 px and 256 px share the key "source@256", while a request for 300 px
        // maps to "source@512".
        val key = "$source@$bucket"
        memory.get(key)?.let { return it }
        return withContext(Dispatchers.IO) {
            decodeGate.withPermit {
                // Checked again after acquiring the permit, so a caller that waited behind another
                // decode of the same key reuses its result.
                memory.get(key)?.let { return@withPermit it }
                val file = ensureThumbFile(
                    context = context.applicationContext,
                    source = source,
                    generateIfMissing = generateIfMissing
                ) ?: return@withPermit null
                val decoded = decodeFile(file, bucket) ?: return@withPermit null
                memory.put(key, decoded)
                decoded
            }
        }
    }

    internal suspend fun ensureThumbFile(
        context: Context,
        source: String,
        generateIfMissing: Boolean = true
    ): File? {
        val dir = File(context.cacheDir, "photo_live_thumbs")
        if (!dir.exists() && !dir.mkdirs()) return null
        val name = sourceKey(context, source)
        val finalFile = File(dir, "$name.jpg")
        // An existing non-empty file is reused as is; a zero-length file counts as absent.
        if (finalFile.exists() && finalFile.length() > 0) return finalFile
        if (!generateIfMissing) return null
        generateGate.withPermit {
            // Checked again because another coroutine may have finished the same file while this
            // one waited for the permit.
            if (finalFile.exists() && finalFile.length() > 0) return finalFile
            // The random suffix keeps concurrent generators from sharing a temp file, and only
            // complete output is renamed to the .jpg name that the existence checks look for.
            val tmp = File(dir, "$name.${UUID.randomUUID()}.tmp")
            var ok = false
            try {
                ok = generateThumb(context, source, tmp)
            } catch (_: Exception) {
                ok = false
            }
            // A thrown exception and empty output are handled alike: the temp file is deleted and
            // null is returned.
            if (!ok || tmp.length() <= 0) {
                tmp.delete()
                return null
            }
            if (finalFile.exists()) finalFile.delete()
            if (!tmp.renameTo(finalFile)) {
                tmp.delete()
                return null
            }
            maybePruneDisk(dir)
        }
        return finalFile
    }

    private fun generateThumb(context: Context, source: String, out: File): Boolean {
        val uri = Uri.parse(source)
        // Pass 1: bounds only
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        (openStream(context, uri) ?: return false).use { BitmapFactory.decodeStream(it, null, bounds) }
        // Non-positive bounds mean the stream could not be opened as a decodable image.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return false
        val sample = calculateSampleSize(bounds.outWidth, bounds.outHeight, THUMB_MAX_PX)
        // Pass 2: real decode (streams are single-use)
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        // A second stream is opened because the first was consumed by the bounds pass.
        val decoded = openStream(context, uri)?.use { BitmapFactory.decodeStream(it, null, opts) } ?: return false
        val oriented = applyExifOrientation(context, uri, decoded)
        return try {
            FileOutputStream(out).use { oriented.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it) }
            true
        } finally {
            // Runs whether compress succeeds or throws; decoded is recycled separately only when
            // rotation produced a new bitmap.
            if (oriented !== decoded && !decoded.isRecycled) decoded.recycle()
            if (!oriented.isRecycled) oriented.recycle()
        }
    }

    private fun applyExifOrientation(context: Context, uri: Uri, src: Bitmap): Bitmap {
        val exif = try {
            // File URIs read EXIF from the path, while others open a fresh stream; any failure
            // returns src unrotated.
            if (uri.scheme == "file") uri.path?.let { ExifInterface(it) } ?: return src
            else openStream(context, uri)?.use { ExifInterface(it) } ?: return src
        } catch (_: Exception) {
            return src
        }
        val orientation = try {
            exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )
        } catch (_: Exception) {
            return src
        }
        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
            else -> return src
        }
        return try {
            Bitmap.createBitmap(src, 0, 0, src.width, src.height, matrix, true)
        } catch (_: Exception) {
            src
        }
    }

    private fun calculateSampleSize(width: Int, height: Int, targetPx: Int): Int {
        // Invalid dimensions or target give 1, meaning no subsampling.
        if (width <= 0 || height <= 0 || targetPx <= 0) return 1
        val smaller = minOf(width, height)
        var sample = 1
        // For a 4000x3000 image and target 512, 3000/2 and 3000/4 are both at least 512, but
        // 3000/8 is 375, so sample stops at 4, giving 1000x750.
        while (smaller / (sample * 2) >= targetPx) {
            sample *= 2
        }
        return sample
    }

    internal fun decodeFile(file: File, targetPx: Int): Bitmap? {
        try {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.path, bounds)
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
            // Samples the stored thumbnail again for the bucket; a 1000x750 file requested at 256
            // gets sample 2, giving 500x375.
            val sample = calculateSampleSize(bounds.outWidth, bounds.outHeight, targetPx)
            val opts = BitmapFactory.Options().apply { inSampleSize = sample }
            return BitmapFactory.decodeFile(file.path, opts)
        } catch (_: Exception) {
        }
        return null
    }

    /**
     * Rounding up to three buckets limits how many sizes of one source the memory cache holds.
     */
    private fun quantize(px: Int): Int = when {
        px <= 128 -> 128
        px <= 256 -> 256
        else -> THUMB_MAX_PX
    }

    private fun sourceKey(context: Context, source: String): String {
        val uri = Uri.parse(source)
        // Size and date stay 0 when they cannot be read, so the key then depends on the source
        // string alone.
        var size = 0L
        var lastModified = 0L
        try {
            if (uri.scheme == "file") {
                val f = File(uri.path ?: "")
                size = f.length()
                lastModified = f.lastModified()
            } else {
                context.contentResolver.query(
                    uri,
                    arrayOf(OpenableColumns.SIZE, DocumentsContract.Document.COLUMN_LAST_MODIFIED),
                    null, null, null
                )?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                        if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) size = cursor.getLong(sizeIndex)
                        val modIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED)
                        if (modIndex >= 0 && !cursor.isNull(modIndex)) lastModified = cursor.getLong(modIndex)
                    }
                }
            }
        } catch (_: Exception) {
        }
        // A change in size or modification time yields a different 32-character hex name, so stale
        // thumbnails are never reused.
        val digest = MessageDigest.getInstance("MD5")
        val bytes = digest.digest("$source|$size|$lastModified".toByteArray())
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * Any open failure becomes null, which callers treat as a missing image.
     */
    private fun openStream(context: Context, uri: Uri): InputStream? = try {
        if (uri.scheme == "file") FileInputStream(File(uri.path ?: "")) else context.contentResolver.openInputStream(uri)
    } catch (e: Exception) {
        null
    }

    private fun maybePruneDisk(dir: File) {
        val n = writeCounter.incrementAndGet()
        // Only every 200th write scans the directory.
        if (n % 200 != 0) return
        try {
            val files = dir.listFiles()?.filter { it.isFile && it.name.endsWith(".jpg") } ?: return
            if (files.size <= MAX_DISK_FILES) return
            // With 2050 .jpg files, the 450 with the oldest modification times are deleted,
            // leaving 1600; temp files are skipped by the filter.
            files.sortedBy { it.lastModified() }.take(files.size - 1600).forEach { it.delete() }
        } catch (_: Exception) {
        }
    }
}
