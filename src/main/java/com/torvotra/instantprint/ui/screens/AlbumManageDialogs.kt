package com.torvotra.instantprint.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.torvotra.instantprint.data.remote.AlbumPhoto
import com.torvotra.instantprint.ui.loadManageCategories
import com.torvotra.instantprint.ui.PhotoLiveViewModel
import java.text.SimpleDateFormat
import java.util.Locale

// Accepts "yyyy-MM-dd HH:mm:ss" or ISO-like "yyyy-MM-ddTHH:mm:ss..." and ignores anything after the seconds.
private fun parseServerTakenAt(value: String?): Long? {
    val raw = value?.trim().orEmpty()
    if (raw.isEmpty()) return null
    // Every 'T' becomes a space and the rest is cut to 19 characters, so
    // "yyyy-MM-ddTHH:mm:ss.SSSZ" parses as "yyyy-MM-dd HH:mm:ss". Any zone suffix is dropped and
    // the device zone applies.
    val normalized = raw
        .replace('T', ' ')
        .take(19)
    return try {
        // A new formatter per call avoids sharing a SimpleDateFormat across threads. Parse
        // failures return null instead of throwing.
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(normalized)?.time
    } catch (e: Exception) {
        null
    }
}

/**
 * Fallback order is the server taken time, then the original filename, then the stored filename,
 * then the upload time.
 */
private fun managePhotoTakenTime(photo: AlbumPhoto): Long? =
    parseServerTakenAt(photo.takenAt)
        ?: parseFilenameTakenTime(photo.originalName)
        ?: parseFilenameTakenTime(photo.filename)
        ?: parseServerTakenAt(photo.createdAt)

@Composable
fun AlbumPhotosDialog(
    albumId: Int,
    viewModel: PhotoLiveViewModel,
    onDismiss: () -> Unit
) {
    val photosState = viewModel.managePhotos.collectAsStateWithLifecycle()
    val photosLoading = viewModel.managePhotosLoading.collectAsStateWithLifecycle()
    val photoStatus = viewModel.managePhotoStatus.collectAsStateWithLifecycle()
    val photoCounts = viewModel.managePhotoCounts.collectAsStateWithLifecycle()
    val isCategoryEnabled = viewModel.isCategoryEnabled.collectAsStateWithLifecycle()
    val categories = viewModel.manageCategories.collectAsStateWithLifecycle()
    val uncategorizedCount = viewModel.manageUncategorizedCount.collectAsStateWithLifecycle()
    val categoryFilter = viewModel.manageCategoryFilter.collectAsStateWithLifecycle()
    val aiPickEnabled = viewModel.manageAiPickEnabled.collectAsStateWithLifecycle()
    val aiPickCounts = viewModel.manageAiPickCounts.collectAsStateWithLifecycle()
    val aiFilter = viewModel.manageAiFilter.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val showCategoryDialog = remember { mutableStateOf(false) }
    val selectedIds = remember { mutableStateOf(setOf<Long>()) }
    val showDeleteConfirm = remember { mutableStateOf(false) }
    val showMoveDialog = remember { mutableStateOf(false) }
    val previewPhoto = remember { mutableStateOf<AlbumPhoto?>(null) }
    val showAiPickDialog = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }

    // Keyed only on albumId, so a later status change does not reload from here.
    LaunchedEffect(albumId) {
        viewModel.loadManagePhotos(albumId, photoStatus.value)
        viewModel.loadManageCategories(albumId)
    }
    val lifecycleOwner = LocalLifecycleOwner.current.lifecycle
    LaunchedEffect(albumId, lifecycleOwner) {
        // The stream is cancelled below STARTED and restarted on each return to STARTED.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            viewModel.streamManagePhotos(
                albumId = albumId,
                onLoaded = {}
            )
        }
    }

    // Drop selections and the preview for photos that are no longer in the list.
    val albumPhotos = photosState.value
    LaunchedEffect(albumPhotos) {
        val visibleIds = albumPhotos.map { it.id }.toSet()
        // An empty list clears the selection.
        selectedIds.value = selectedIds.value intersect visibleIds
        // The preview is swapped for the same id's new instance so updated fields show, or closed
        // if that photo is gone.
        previewPhoto.value = previewPhoto.value?.let { current ->
            photosState.value.firstOrNull { it.id == current.id }
        }
    }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        albumPhotosDialogContent(
            albumId,
            viewModel,
            photoStatus,
            categoryFilter,
            aiFilter,
            onDismiss,
            showCategoryDialog,
            photosState,
            selectedIds,
            errorMessage,
            photoCounts,
            isCategoryEnabled,
            categories,
            uncategorizedCount,
            aiPickEnabled,
            aiPickCounts,
            photosLoading,
            showAiPickDialog,
            previewPhoto,
            context,
            showMoveDialog,
            showDeleteConfirm
        )
    }
}
