/*
 * Copies photos into shared picture storage and fetches remote images by URL. The batch and
 * single-cloud entry points each start a new thread and post their results through a main-looper
 * Handler. The cache and local-file helpers block the caller instead. Every gallery write goes
 * through writeToGallery, which uses MediaStore on API 29+ and below that writes a file directly
 * and sends a media-scan broadcast.
 */
package com.torvotra.instantprint.ui.screens

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import com.torvotra.instantprint.ui.PhotoLiveItem
import java.io.File
import java.io.FileOutputStream

/**
 * Downloads photos into the public gallery (Pictures/TORVOTRA on Android 10+,
 * Pictures on older versions). Fires [onProgress] / [onDone] on the main thread.
 */
fun downloadItemsToGallery(
    context: Context,
    items: List<PhotoLiveItem>,
    onProgress: (done: Int, total: Int) -> Unit = { _, _ -> },
    onDone: (saved: Int, failed: Int) -> Unit,
) {
    // An empty list reports (0, 0) at once on the calling thread and starts no thread.
    if (items.isEmpty()) {
        onDone(0, 0); return
    }
    val app = context.applicationContext
    val main = Handler(Looper.getMainLooper())
    val total = items.size
    Thread {
        var saved = 0
        var failed = 0
        // Items are saved one at a time in list order. With three items where the second fails,
        // onProgress sees 1/3, 2/3 and 3/3, and onDone gets (2, 1).
        items.forEachIndexed { index, item ->
            if (saveOneToGallery(app!!, item)) saved++ else failed++
            val done = index + 1
            main.post { onProgress(done, total) }
        }
        main.post { onDone(saved, failed) }
    }.start()
}

/**
 * Any exception counts as one failure for this item and does not stop the batch.
 */
private fun saveOneToGallery(context: Context, item: PhotoLiveItem): Boolean = try {
    // A missing or unreadable source returns false before anything is created in the gallery.
    val bytes = runCatching {
        context.contentResolver.openInputStream(Uri.parse(item.uri))?.use { it.readBytes() }
    }.getOrNull() ?: return false

    val mime = item.contentType.ifEmpty { "image/jpeg" }
    // The extension is picked by a substring match on the MIME type, so "image/webp" gives webp
    // and "image/gif" falls back to jpg.
    val ext = when {
        mime.contains("png") -> "png"
        mime.contains("webp") -> "webp"
        mime.contains("heic") -> "heic"
        else -> "jpg"
    }
    // Keeps at most 40 characters of the name before its last dot and appends a millisecond
    // timestamp, so "holiday.png" becomes holiday_<millis>.png.
    val base = item.filename.substringBeforeLast('.').take(40).ifEmpty { "TORVOTRA" }
    val name = "${base}_${System.currentTimeMillis()}.$ext"
    writeToGallery(context, name, mime, bytes)
} catch (e: Exception) {
    false
}

private fun writeToGallery(context: Context, name: String, mime: String, bytes: ByteArray): Boolean {
    if (Build.VERSION.SDK_INT >= 29) {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, name)
            put(MediaStore.Images.Media.MIME_TYPE, mime)
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/TORVOTRA")
            // The pending flag keeps the entry hidden from other apps until the bytes are written
            // and the flag is cleared below.
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            ?: return false
        // A null stream or a thrown error both count as not written.
        val written = runCatching {
            context.contentResolver.openOutputStream(uri)?.use { it.write(bytes) }
        }.getOrNull() != null
        if (!written) {
            // Removes the half-created entry so that no empty image is left behind.
            context.contentResolver.delete(uri, null, null)
            return false
        }
        values.clear()
        values.put(MediaStore.Images.Media.IS_PENDING, 0)
        context.contentResolver.update(uri, values, null, null)
    } else {
        @Suppress("DEPRECATION")
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name)
        FileOutputStream(file).use { it.write(bytes) }
        @Suppress("DEPRECATION")
        context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).apply { data = Uri.fromFile(file) })
    }
    return true
}

/**
 * Maps the name's last extension, ignoring case, to a MIME type. A name with no dot or an unknown
 * extension gives image/jpeg.
 */
private fun galleryMimeOf(name: String): String = when (name.substringAfterLast('.', "").lowercase()) {
    "png" -> "image/png"
    "webp" -> "image/webp"
    "heic" -> "image/heic"
    else -> "image/jpeg"
}

/**
 * Blocking GET that builds a new client on each call. A non-success status, a missing body or any
 * error returns null.
 */
private fun downloadBytes(url: String): ByteArray? = runCatching {
    okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(url).build()).execute().use { resp ->
        if (resp.isSuccessful) resp.body?.bytes() else null
    }
}.getOrNull()

/** 下载云端原图到应用缓存目录（阻塞调用，需在后台线程）；失败返回 null。 */
fun downloadCloudPhotoToTemp(context: Context, url: String, name: String): File? {
    val bytes = downloadBytes(url) ?: return null
    return runCatching {
        // A blank name gets a timestamped jpg name. A file with the same name is overwritten.
        File(context.cacheDir, "cloud_photo").apply { mkdirs() }.let { dir ->
            File(dir, name.ifBlank { "photo_${System.currentTimeMillis()}.jpg" }).apply { writeBytes(bytes) }
        }
    }.getOrNull()
}

/** 下载云端原图存入系统相册（Pictures/TORVOTRA），结果在主线程回调。 */
fun downloadCloudPhotoToGallery(context: Context, url: String, name: String, onDone: (Boolean) -> Unit) {
    val app = context.applicationContext
    val main = Handler(Looper.getMainLooper())
    Thread {
        val ok = try {
            // A blank name gets a generated name, but galleryMimeOf still receives the blank
            // original, so the image is typed image/jpeg.
            downloadBytes(url)?.let { writeToGallery(app, name.ifBlank { "TORVOTRA_${System.currentTimeMillis()}.jpg" }, galleryMimeOf(name), it) } ?: false
        } catch (e: Exception) {
            false
        }
        main.post { onDone(ok) }
    }.start()
}

/** 把本地文件存入系统相册（阻塞调用，需在后台线程）。 */
fun saveLocalFileToGallery(context: Context, file: File, name: String): Boolean = try {
    // A blank name falls back to the file's own name for both the display name and the MIME type.
    writeToGallery(context, name.ifBlank { file.name }, galleryMimeOf(name.ifBlank { file.name }), file.readBytes())
} catch (e: Exception) {
    false
}
