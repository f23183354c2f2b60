package com.torvotra.instantprint.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torvotra.instantprint.data.remote.PhotoLiveApi
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class PhotoLiveViewModel(
    application: Application
) : AndroidViewModel(application) {

    // Currently open album
    private val _selectedAlbumId = MutableStateFlow<Int?>(null)

    // Whether new photos are marked for upload to retouch
    private val _uploadToRetouch = MutableStateFlow(false)

    // Copies each picked phone photo into the album's phone-import folder and
    // adds it to the album, then reports how many were imported and how many failed.
    fun importPhonePhotos(uris: List<Uri>) {
        // The album and retouch flag are read once, before launching, so later changes to the
        // selection do not affect this batch.
        val albumId = _selectedAlbumId.value ?: return
        val continueToRetouch = _uploadToRetouch.value
        val context = getApplication<Application>()
        viewModelScope.launch(Dispatchers.IO) {
            val targetDir = phoneImportFolder(albumId)
            var success = 0
            var failed = 0
            // Duplicate Uris in one pick are copied only once.
            for (uri in uris.distinct()) {
                val original = quickFilename(context, uri)
                // A Uri with no readable name or a disallowed extension counts as a failure, not a
                // skip.
                if (original == null || !PhotoLiveApi.isAllowedImage(original)) {
                    failed += 1
                    continue
                }
                // Skip photos whose filename is already in the album.
                if (withContext(Dispatchers.Main) { alreadyImported(albumId, original) }) continue

                // A random name avoids collisions in the folder but keeps the original extension,
                // e.g. "IMG_1.jpg" becomes "<uuid>.jpg".
                val destination = File(targetDir, "${UUID.randomUUID()}.${original.substringAfterLast('.')}")
                // The copy is written to a ".part" file first, so a partial copy never sits under
                // the final name.
                val temporary = File(targetDir, "${destination.name}.part")
                val item = try {
                    targetDir.mkdirs()
                    checkNotNull(context.contentResolver.openInputStream(uri)).use { input ->
                        temporary.outputStream().use { output ->
                            input.copyTo(output)
                            // Flushes the bytes to disk before the rename publishes the file.
                            output.fd.sync()
                        }
                    }
                    // An empty copy or a failed rename throws and takes the failure path.
                    check(temporary.length() > 0 && temporary.renameTo(destination))
                    val fileUri = Uri.fromFile(destination)
                    val size = PhotoLiveApi.readImageSize(context, fileUri) ?: (0 to 0)
                    PhotoLiveItem(
                        localUri = fileUri.toString(),
                        thumbUri = fileUri.toString(),
                        filename = original,
                        bytes = destination.length(),
                        contentType = PhotoLiveApi.contentTypeFor(original),
                        width = size.first,
                        height = size.second,
                        addTime = readTakenTimeMillis(context, uri)
                            .takeIf { it > 0L }
                            ?: System.currentTimeMillis(),
                        uploadToRetouch = continueToRetouch,
                        stars = readStarRating(fileUri),
                        isCorrupted = isCorruptedImage(context, fileUri, original)
                    )
                } catch (e: CancellationException) {
                    // On cancellation the file is removed and the exception rethrown, so it is not
                    // counted as a failure.
                    destination.delete()
                    throw e
                } catch (_: Exception) {
                    destination.delete()
                    failed += 1
                    null
                } finally {
                    // After a successful rename this finds nothing to delete.
                    temporary.delete()
                }
                if (item == null) continue
                // Add on the main thread; the commit may still reject a duplicate.
                val committed = withContext(Dispatchers.Main + NonCancellable) {
                    commitItem(albumId, item, original)
                }
                if (committed) {
                    success += 1
                    try {
                        withContext(NonCancellable) { notifyImported(albumId) }
                    } catch (_: Exception) {
                        // The photo also stays counted in success.
                        failed += 1
                    }
                } else {
                    // Not added: discard the copied file.
                    destination.delete()
                }
            }
            // The report is posted even when nothing was imported.
            withContext(Dispatchers.Main) { reportResult(failed, success, albumId) }
        }
    }

    // Adds the given photos to the open album; cameraRatings maps a photo Uri to its camera rating.
    fun addPhotos(uris: List<Uri>, cameraRatings: Map<Uri, Int> = emptyMap()) {
        // An empty list launches no work.
        if (uris.isEmpty()) return
        val albumId = _selectedAlbumId.value ?: return
        val continueToRetouch = _uploadToRetouch.value
        val context = getApplication<Application>()
        viewModelScope.launch(Dispatchers.IO) {
            addPhotosInBackground(
                cameraRatings,
                uris,
                this@PhotoLiveViewModel,
                context,
                continueToRetouch,
                albumId
            )
        }
    }
}
