/*
 * Adds picked photo URIs to an album in two phases. First it builds placeholder items with zero
 * metadata and pendingPreview set, skipping unreadable, disallowed or already-seen filenames.
 * placeholderCandidates, run on the main dispatcher, returns the list that is then enriched. Each
 * candidate then gets its size, dimensions, date taken, star rating and corruption flag. Each
 * enriched item is pushed into the album on the main dispatcher before the next one is read.
 * finishAddPhotos receives the full enriched list last.
 */
package com.torvotra.instantprint.ui

import android.app.Application
import android.net.Uri
import com.torvotra.instantprint.data.remote.PhotoLiveApi
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Ajoute les photos en placeholders puis les enrichit une par une. */
internal suspend fun PhotoLiveViewModel.addPhotosBody(
    cameraRatings: Map<Uri, Int>,
    uris: List<Uri>,
    context: Application,
    retouchSnapshot: Boolean,
    albumId: Int,
) {
    // Phase 1 (preserving input order and dedupe) : noms de fichiers et sélection.
                    // Les items restent des placeholders puis sont enrichis en arrière-plan.
                    val queuedNames = mutableSetOf<String>()
                    val placeholders = mutableListOf<PhotoLiveItem>()
                    // Keys become strings so they can be looked up by placeholder.id, which is the
                    // URI's toString().
                    val ratingsByUriString = cameraRatings.mapKeys { it.key.toString() }
                    uris.forEach { uri ->
                        val filename = quickFilename(context, uri) ?: return@forEach
                        if (!PhotoLiveApi.isAllowedImage(filename)) return@forEach
                        // Deduplication is by filename, not URI: two different URIs both named
                        // IMG_1.jpg yield only the first, in input order.
                        if (!queuedNames.add(filename)) return@forEach
                        placeholders.add(
                            PhotoLiveItem(
                                id = uri.toString(),
                                uri = uri.toString(),
                                filename = filename,
                                size = 0L,
                                contentType = PhotoLiveApi.contentTypeFor(filename),
                                width = 0,
                                height = 0,
                                dateTaken = 0L,
                                starRating = 0,
                                awaitingRetouch = retouchSnapshot,
                                pendingPreview = true,
                            )
                        )
                    }
                    // With no valid file left, the function returns before any main-thread call,
                    // so finishAddPhotos is never reached.
                    if (placeholders.isEmpty()) return

                    val placeholderResolution = withContext(Dispatchers.Main) {
                        placeholderCandidates(albumId, placeholders)
                    }
                    // An empty resolution also returns early, again without calling
                    // finishAddPhotos.
                    if (placeholderResolution.isEmpty()) return

                    // Only scan/read metadata for the placeholders that were inserted.
                    val enriched = mutableListOf<PhotoLiveItem>()
                    placeholderResolution.forEach { placeholder ->
                        val parsedUri = Uri.parse(placeholder.uri)
                        val item = try {
                            // File URIs read their size from the filesystem; every other scheme
                            // asks the content resolver.
                            if (parsedUri.scheme == "file") {
                                val file = File(parsedUri.path ?: "")
                                // A missing or non-regular file is skipped entirely: it is neither
                                // replaced in the album nor added to enriched.
                                if (!file.exists() || !file.isFile) return@forEach
                                // Unreadable dimensions fall back to 0 by 0 rather than failing
                                // the item.
                                val dims = PhotoLiveApi.readImageSize(context, parsedUri) ?: (0 to 0)
                                // A camera rating is used only if it lies in 0..5; a value such as
                                // 7 falls back to readStarRating. The content-URI branch never
                                // consults cameraRatings.
                                placeholder.copy(
                                    size = file.length(),
                                    width = dims.first,
                                    height = dims.second,
                                    dateTaken = readTakenTimeMillis(context, parsedUri),
                                    starRating = ratingsByUriString[placeholder.id]
                                        ?.takeIf { it in 0..5 }
                                        ?: readStarRating(parsedUri),
                                    isCorrupted = isCorruptedImage(context, parsedUri, placeholder.filename),
                                    pendingPreview = false
                                )
                            } else {
                                var size = 0L
                                context.contentResolver
                                    .query(
                                        parsedUri,
                                        arrayOf(android.provider.OpenableColumns.SIZE),
                                        null,
                                        null,
                                        null
                                    )
                                    ?.use { cursor ->
                                        val idx = cursor.getColumnIndex(
                                            android.provider.OpenableColumns.SIZE
                                        )
                                        // Size stays 0 when the query returns null, the column is
                                        // absent, the cursor is empty or the value is null.
                                        if (idx >= 0 && cursor.moveToFirst() && !cursor.isNull(idx)) {
                                            size = cursor.getLong(idx)
                                        }
                                    }
                                val dims = PhotoLiveApi.readImageSize(context, parsedUri) ?: (0 to 0)
                                placeholder.copy(
                                    size = size,
                                    width = dims.first,
                                    height = dims.second,
                                    dateTaken = readTakenTimeMillis(context, parsedUri),
                                    starRating = readStarRating(parsedUri),
                                    isCorrupted = isCorruptedImage(context, parsedUri, placeholder.filename),
                                    pendingPreview = false
                                )
                            }
                        } catch (cancelled: CancellationException) {
                            // Cancellation is rethrown so the generic catch below cannot swallow
                            // it and keep enriching after the job stops.
                            throw cancelled
                        } catch (_: Exception) {
                            // Any other failure keeps the placeholder's zero metadata but clears
                            // pendingPreview, so the item still reaches the album and enriched.
                            placeholder.copy(pendingPreview = false)
                        }
                        enriched += item
                        // Replacing each item as soon as it is ready lets the album update
                        // progressively instead of after the whole batch.
                        withContext(Dispatchers.Main) {
                            replaceSnapshotInAlbum(albumId, item)
                        }
                    }

                    withContext(Dispatchers.Main) {
                        // Only items that reached enriched are passed, so skipped missing files
                        // are excluded here.
                        finishAddPhotos(albumId, enriched)
                    }
}
