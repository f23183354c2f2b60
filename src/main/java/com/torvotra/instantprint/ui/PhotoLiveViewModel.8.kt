package com.torvotra.instantprint.ui

import android.app.Application
import android.content.ContentUris
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torvotra.instantprint.data.local.LocalStorage
import com.torvotra.instantprint.data.remote.PhotoLiveApi
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class PhotoLiveViewModel(application: Application) : AndroidViewModel(application) {
    private lateinit var localStorage: LocalStorage

    private lateinit var albumPrefs: SharedPreferences

    private lateinit var _selectedAlbumId: MutableStateFlow<Int?>

    private lateinit var _items: MutableStateFlow<List<PhotoLiveItem>>

    private lateinit var _uploadScope: MutableStateFlow<UploadQuickScope>

    private lateinit var _uploadMode: MutableStateFlow<PhotoLiveUploadMode>

    private lateinit var _backgroundUpload: MutableStateFlow<Boolean>

    fun addPendingPreview(l1Path: String, filename: String, dateTaken: Long) {
        if (l1Path.isBlank() || filename.isBlank()) return
        if (!PhotoLiveApi.isAllowedImage(filename)) return
        viewModelScope.launch(Dispatchers.Main) {
            // Pruning runs first, so an expired placeholder with the same filename does not block
            // a fresh one.
            dropStalePendingPreviewsLocked()
            // One entry per filename; a duplicate preview is ignored.
            if (_items.value.any { it.filename == filename }) return@launch
            val pending = PhotoLiveItem(
                "preview:$filename",
                "",
                filename,
                0L,
                PhotoLiveApi.contentTypeFor(filename),
                0, 0, dateTaken, null, false, null, 0L, 0, false, false, 0, false, false, null, false, null,
                false, false,
                previewUrl = "file://$l1Path",
                pendingOriginal = true,
                pendingSince = System.currentTimeMillis(),
            )
            // New previews go to the front of the list.
            _items.value = listOf(pending) + _items.value
        }
    }

    fun pruneStalePendingPreviews() {
        dropStalePendingPreviewsLocked()
    }

    private fun dropStalePendingPreviewsLocked(olderThanMs: Long = 60_000L) {
        val cutoff = System.currentTimeMillis()
        val filtered = _items.value.filterNot {
            // Entries with pendingSince of 0 never expire here. Only placeholders older than the
            // cutoff, 60 s by default, are dropped.
            it.pendingOriginal && it.pendingSince > 0L && cutoff - it.pendingSince > olderThanMs
        }
        // Skips the write when nothing was removed, so collectors see no redundant emission.
        if (filtered.size != _items.value.size) {
            _items.value = filtered
        }
    }

    private fun photoBaseName(filename: String): String {
        // Strips a trailing dash plus one to four digits before the last extension, then
        // lowercases, e.g. "IMG_0001-2.JPG" becomes "img_0001.jpg". "a-12345.jpg" keeps its
        // suffix.
        return filename.replace(Regex("-\\d{1,4}(?=\\.[^.]+$)"), "").lowercase()
    }

    private fun readStarRating(uri: Uri): Int {
        return try {
            val xmp = getApplication<Application>().contentResolver.openInputStream(uri)?.use { input ->
                val bytes = ByteArray(256 * 1024)
                var offset = 0
                while (offset < bytes.size) {
                    val read = input.read(bytes, offset, bytes.size - offset)
                    if (read <= 0) break
                    offset += read
                }
                String(bytes, 0, offset, Charsets.ISO_8859_1)
            } ?: return 0
            // JPEG XMP packets follow this namespace string and a NUL byte. Without that marker,
            // any raw x:xmpmeta block is used instead. ISO_8859_1 maps each byte to exactly one
            // char, so binary data never fails to decode.
            val xmpStart = xmp.indexOf("http://ns.adobe.com/xap/1.0/\u0000")
            val packet = if (xmpStart >= 0) {
                xmp.substring(xmpStart + "http://ns.adobe.com/xap/1.0/\u0000".length)
                    .substringBefore("</x:xmpmeta>")
            } else {
                xmp.substringAfter("<x:xmpmeta", "").substringBefore("</x:xmpmeta>")
            }
            val match = xmpRatingElement.find(packet)
                ?: xmpRatingAttribute.find(packet)
            // Only ratings 1..5 count. A missing, unparsable or out-of-range value gives 0, the
            // same as unrated.
            match?.groupValues?.getOrNull(1)?.toIntOrNull()?.takeIf { it in 1..5 } ?: 0
        } catch (_: Exception) {
            0
        }
    }

    fun setBackgroundUpload(enabled: Boolean) {
        _backgroundUpload.value = enabled
        localStorage.savePhotoBackgroundUpload(enabled)
    }

    fun setUploadScope(scope: UploadQuickScope) {
        // With no album selected, the scope is neither changed nor stored.
        val albumId = _selectedAlbumId.value ?: return
        _uploadScope.value = scope
        albumPrefs.edit().putString("photo_upload_scope_$albumId", scope.name).apply()
    }

    private fun isCorruptedImage(context: Context, uri: Uri, filename: String): Boolean {
        val ext = filename.substringAfterLast('.', "").lowercase()
        if (ext != "jpg" && ext != "jpeg") return false
        val input = try { context.contentResolver.openInputStream(uri) } catch (_: Exception) { return true }
            ?: return true
        return try {
            input.use { stream ->
                val header = ByteArray(3)
                var read = 0
                while (read < header.size) {
                    val count = stream.read(header, read, header.size - read)
                    if (count <= 0) break
                    read += count
                }
                // A JPEG must start with FF D8 FF. Fewer than three bytes, an unopenable stream or
                // a read error all count as corrupted. Other extensions are never flagged.
                read < 3 || header[0] != 0xFF.toByte() || header[1] != 0xD8.toByte() || header[2] != 0xFF.toByte()
            }
        } catch (_: Exception) {
            true
        }
    }

    private fun savedUploadMode(albumId: Int): PhotoLiveUploadMode? {
        return albumPrefs.getString("photo_upload_mode_$albumId", null)
            ?.let { stored -> PhotoLiveUploadMode.entries.firstOrNull { it.name == stored } }
    }

    fun setUploadMode(mode: PhotoLiveUploadMode) {
        val albumId = _selectedAlbumId.value ?: return
        // Re-selecting the current mode does nothing, which avoids starting another upload pass.
        if (_uploadMode.value == mode) return
        albumPrefs.edit().putString("photo_upload_mode_$albumId", mode.name).apply()
        _uploadMode.value = mode
        // Entering STARRED mode immediately uploads already-pending starred photos.
        if (mode == PhotoLiveUploadMode.STARRED) {
            uploadImportedPhotosIfNeeded()
        }
    }

    private fun pendingStarredPhotoIds(): Set<String> {
        return _items.value
            .filter {
                // Placeholders and corrupted items are excluded, so only real pending photos with
                // a 1..5 rating are uploaded.
                it.status == PhotoLiveUploadStatus.PENDING &&
                    !it.pendingOriginal &&
                    !it.pendingPreview &&
                    !it.isCorrupted &&
                    it.starRating in 1..5
            }
            .map { it.id }
            .toSet()
    }

    private fun uploadImportedPhotosIfNeeded() {
        when (_uploadMode.value) {
            PhotoLiveUploadMode.MANUAL -> Unit
            PhotoLiveUploadMode.AUTOMATIC -> startUpload(mode = PhotoLiveUploadMode.AUTOMATIC)
            PhotoLiveUploadMode.STARRED -> {
                val pending = pendingStarredPhotoIds()
                if (pending.isNotEmpty()) {
                    startUpload(uploadIds = pending, mode = PhotoLiveUploadMode.STARRED)
                }
            }
        }
    }

    private fun quickFilename(context: Context, uri: Uri): String? {
        return try {
            when (uri.scheme) {
                "file" -> File(uri.path.orEmpty()).name.takeIf { it.isNotEmpty() }
                else -> context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                    val nameIdx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (nameIdx >= 0 && cursor.moveToFirst()) cursor.getString(nameIdx) else null
                }
            }
        } catch (_: Exception) {
            null
        }
    }

    private fun readTakenTimeMillis(context: Context, uri: Uri): Long {
        val fromExif = try {
            val exif = when (uri.scheme) {
                "file" -> uri.path?.let { ExifInterface(it) }
                else -> context.contentResolver.openInputStream(uri)?.use { ExifInterface(it) }
            }
            (exif?.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)
                ?: exif?.getAttribute(ExifInterface.TAG_DATETIME))
                ?.takeIf { it.isNotBlank() }
                ?.let { parseExifDateTime(it) }
        } catch (_: Exception) {
            null
        }
        // Fallback order: EXIF original time, EXIF time, MediaStore DATE_ADDED, file mtime, then
        // now. The result is never 0.
        if (fromExif != null && fromExif > 0L) return fromExif

        val fromMediaStore = queryMediaStoreDateAdded(context, uri)
        if (fromMediaStore != null && fromMediaStore > 0L) return fromMediaStore

        if (uri.scheme == "file") {
            val modified = uri.path?.let { File(it).lastModified() } ?: 0L
            if (modified > 0L) return modified
        }
        return System.currentTimeMillis()
    }

    private fun queryMediaStoreDateAdded(context: Context, uri: Uri): Long? {
        if (uri.scheme != "content") return null
        return try {
            // parseId throws when the last path segment is not numeric. The catch turns that into
            // null.
            val id = ContentUris.parseId(uri)
            val projection = arrayOf(MediaStore.Images.Media.DATE_ADDED)
            context.contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                "${MediaStore.Images.Media._ID} = ?",
                arrayOf(id.toString()),
                null,
            )?.use { cursor ->
                val idx = cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED)
                if (idx >= 0 && cursor.moveToFirst() && !cursor.isNull(idx)) {
                    val seconds = cursor.getLong(idx)
                    // DATE_ADDED is in seconds, e.g. 1_700_000_000 becomes 1_700_000_000_000 ms.
                    if (seconds > 0L) seconds * 1000L else null
                } else {
                    null
                }
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Unlike readTakenTimeMillis, this returns 0 when no time can be found.
     */
    private fun resolveLocalTakenTime(context: Context, localUri: String): Long {
        if (localUri.isBlank()) return 0L
        return try {
            val uri = Uri.parse(localUri)
            when (uri.scheme) {
                "file" -> uri.path?.let { File(it).lastModified() } ?: 0L
                "content" -> queryMediaStoreDateAdded(context, uri) ?: 0L
                else -> 0L
            }
        } catch (_: Exception) {
            0L
        }
    }

    private fun parseExifDateTime(value: String): Long? {
        return try {
            // EXIF timestamps carry no zone, so they are read in the device's default zone.
            SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault()).parse(value)?.time
        } catch (_: Exception) {
            null
        }
    }

    private fun formatTakenAt(epochMillis: Long): String {
        return try {
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(epochMillis))
        } catch (_: Exception) {
            ""
        }
    }
}
