/*
 * Runs the live photo session screen. With no album selected it shows the album console; once an
 * album is selected it enters live capture and shows the album workspace. While an album is
 * selected it feeds new photos into the upload list from two sources: downloaded camera photos
 * whose pool key matches the album, and new images that appear in the device media store. A
 * lifecycle observer stops uploads when the app goes to the background, unless background upload
 * or background running is on, and resumes and reconciles uploads when the app returns. Leaving an
 * album goes through a confirmation dialog that refuses to exit while an upload is running.
 */
package com.torvotra.instantprint.ui.screens

import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.torvotra.instantprint.data.cache.PhotoPool
import com.torvotra.instantprint.data.model.LogType
import com.torvotra.instantprint.ui.MainActivity
import com.torvotra.instantprint.ui.MainViewModel
import com.torvotra.instantprint.ui.PhotoLiveViewModel
import com.torvotra.instantprint.ui.addLog
import com.torvotra.instantprint.ui.ensureCameraPhotosRestored
import com.torvotra.instantprint.ui.components.Toast
import com.torvotra.instantprint.ui.theme.background
import com.torvotra.instantprint.ui.theme.textPrimary
import com.torvotra.instantprint.ui.theme.textSecondary
import java.io.File
import kotlinx.coroutines.delay

const val BUCKET_MS = 1800000L

/**
 * Collects every view-model flow once at the top, so each change recomposes this screen and
 * re-keys the effects below that depend on it. The dialog flags are local `remember` state and
 * reset whenever the screen leaves composition.
 */
@Composable
fun PhotoLiveScreen(mainViewModel: MainViewModel, viewModel: PhotoLiveViewModel = viewModel(), workspaceTopInset: Dp = 0.dp, createAlbumRequest: Int = 0) {
    val albums by viewModel.albums.collectAsStateWithLifecycle()
    val albumsState by viewModel.albumsState.collectAsStateWithLifecycle()
    val selectedAlbumId by viewModel.selectedAlbumId.collectAsStateWithLifecycle()
    val selectedAlbumName by mainViewModel.liveCaptureAlbumName.collectAsStateWithLifecycle()
    val exitLivePrompt by viewModel.exitLivePrompt.collectAsStateWithLifecycle()
    val items by viewModel.items.collectAsStateWithLifecycle()
    val isUploading by viewModel.isUploading.collectAsStateWithLifecycle()
    val uploadMode by viewModel.uploadMode.collectAsStateWithLifecycle()
    val backgroundUpload by viewModel.backgroundUpload.collectAsStateWithLifecycle()
    val backgroundRunEnabled by mainViewModel.backgroundRunEnabled.collectAsStateWithLifecycle()
    val categories by viewModel.categories.collectAsStateWithLifecycle()
    val selectedCategoryId by viewModel.selectedCategoryId.collectAsStateWithLifecycle()
    val isCategoryEnabled by viewModel.isCategoryEnabled.collectAsStateWithLifecycle()
    val toastMessage by viewModel.toastMessage.collectAsStateWithLifecycle()
    val cameraPhotos by mainViewModel.cameraPhotos.collectAsStateWithLifecycle()
    val cameraConnected by mainViewModel.cameraConnected.collectAsStateWithLifecycle()
    val ftpCameraConnected by mainViewModel.ftpCameraConnected.collectAsStateWithLifecycle()
    val isScanning by mainViewModel.isScanning.collectAsStateWithLifecycle()
    val cameraConnecting by mainViewModel.cameraConnecting.collectAsStateWithLifecycle()
    val cameraConnectElapsedSec by mainViewModel.cameraConnectElapsedSec.collectAsStateWithLifecycle()
    val cameraSessionUp by mainViewModel.cameraSessionUp.collectAsStateWithLifecycle()
    val cameraConnectHint by mainViewModel.cameraConnectHint.collectAsStateWithLifecycle()
    val cameraDiscovered by mainViewModel.cameraDiscovered.collectAsStateWithLifecycle()
    val usbConnectionMode by mainViewModel.usbConnectionMode.collectAsStateWithLifecycle()
    val ftpCameraEnabled by mainViewModel.ftpCameraEnabled.collectAsStateWithLifecycle()
    val ftpServerIpAddress by mainViewModel.ftpServerIpAddress.collectAsStateWithLifecycle()
    val ftpServerError by mainViewModel.ftpServerError.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    var showCreateAlbumDialog by remember { mutableStateOf(false) }
    var showAlbumPhotos by remember { mutableStateOf(false) }
    var showAlbumEdit by remember { mutableStateOf(false) }
    var dialogAlbumId by remember { mutableStateOf(0) }
    val realnameRequired by viewModel.realnameRequired.collectAsStateWithLifecycle()
    // Holds the original paths already handed to addPhotos, so a later emission of cameraPhotos
    // that still contains them does not add them twice. It lives only as long as this composition.
    var autoAddedCameraPaths by remember { mutableStateOf(setOf<String>()) }
    // Set only once, so the pool-mismatch warning is logged at most once per composition.
    var poolMismatchWarned by remember { mutableStateOf(false) }

    // 进入页面时确保相机照片列表已恢复。
    LaunchedEffect(Unit) { mainViewModel.ensureCameraPhotosRestored() }
    // Re-runs whenever the request counter changes. The dialog opens only for a positive counter
    // while no album is selected, so a request made inside the workspace is ignored.
    LaunchedEffect(createAlbumRequest) { if (createAlbumRequest > 0 && selectedAlbumId == null) showCreateAlbumDialog = true }
    // Clearing after showing lets the same text show again later. Without clearing, an identical
    // message would not change the key and would not re-trigger this effect.
    LaunchedEffect(toastMessage) { toastMessage?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show(); viewModel.clearToastMessage() } }

    // 需要实名认证时弹出实名弹窗
    if (realnameRequired) {
        RealnameVerifyPopup(mainViewModel, onDismiss = { viewModel.clearRealnameRequired() })
    }

    // Mirrors the local upload flag into the main view model each time it flips.
    LaunchedEffect(isUploading) {
        mainViewModel.setPhotoUploadActive(isUploading)
    }

    // ON_STOP stops uploads only when both backgroundUpload and backgroundRunEnabled are false. If
    // either is on, uploads keep running in the background.
    DisposableEffect(lifecycleOwner, backgroundUpload) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP && !backgroundUpload && !backgroundRunEnabled) viewModel.stopUploadOnBackground()
            if (event == Lifecycle.Event.ON_RESUME) {
                // 回到前台：刷新分类、与服务端对账，并恢复未完成的上传。
                viewModel.loadCategories(force = true)
                // Reads the flow's current value rather than the composed snapshot, so the album
                // selected at resume time is the one reconciled.
                viewModel.selectedAlbumId.value?.let { viewModel.reconcileServerState(it) }
                viewModel.resumePendingUploadsIfNeeded()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // Albums are loaded once on entry, and only when an auth token exists.
    LaunchedEffect(Unit) { if (viewModel.getAuthToken() != null) viewModel.loadAlbums() }
    LaunchedEffect(selectedAlbumId) { if (selectedAlbumId != null) viewModel.loadCategories() }
    // The picker allows up to 50 images. A cancelled pick returns an empty list and is ignored.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(maxItems = 50)) { uris -> if (uris.isNotEmpty()) viewModel.importPhonePhotos(uris) }

    LaunchedEffect(selectedAlbumId) {
        selectedAlbumId?.let { id ->
            val album = albums.firstOrNull { it.id == id }
            // The album name is null if the albums list does not yet contain this id. The activity
            // argument is null when the context is not a MainActivity.
            mainViewModel.enterLiveCapture(id, album?.name, context as? MainActivity)
        }
    }

    // Each time a new album is selected, missing files are purged before the later effects
    // reconcile with the server.
    LaunchedEffect(selectedAlbumId) {
        if (selectedAlbumId != null) viewModel.purgeMissingFiles()
    }
    // 选中相册后与服务端状态对账。
    LaunchedEffect(selectedAlbumId) {
        selectedAlbumId?.let { viewModel.reconcileServerState(it) }
    }
    // 把当前相册池中已下载、尚未入列的相机照片自动加入列表。
    // 用 PhotoPool 算期望 poolKey 比对，匹配才入列。
    LaunchedEffect(cameraPhotos, selectedAlbumId) {
        // With no album selected there is no pool to match, so the effect does nothing.
        val albumId = selectedAlbumId ?: return@LaunchedEffect
        val expected = PhotoPool.albumKey(albumId)
        // Example: if five camera photos are downloaded with paths, four are in this album's pool
        // and one of those is already recorded, then three are added.
        val newPhotos = cameraPhotos
            .filter { it.poolKey == expected }   // 只收本相册池的照片
            .filter { it.isDownloaded && !it.originalPath.isNullOrBlank() }
            .filter { it.originalPath !in autoAddedCameraPaths }
        if (newPhotos.isNotEmpty()) {
            // Maps each file Uri to its rating. Duplicate paths collapse into one key, so the
            // count in the log is the number of distinct files.
            val uris = newPhotos.associate { Uri.fromFile(File(requireNotNull(it.originalPath))) to it.rating }
            // Paths are recorded before addPhotos is called, so a recomposition triggered by the
            // add cannot pick up the same photos again.
            autoAddedCameraPaths = autoAddedCameraPaths + newPhotos.mapNotNull { it.originalPath }
            mainViewModel.addLog("相机照片自动入列表: ${uris.size} 张（池=$expected）", LogType.INFO)
            viewModel.addPhotos(uris.keys.toList(), uris)
        } else if (!poolMismatchWarned) {
            // 有照片但 poolKey 不匹配本池时只警告一次
            val mismatch = cameraPhotos.count { it.isDownloaded && !it.originalPath.isNullOrBlank() && it.poolKey != expected }
            if (mismatch > 0) {
                poolMismatchWarned = true
                mainViewModel.addLog("⚠ 相机照片池不匹配：本池=$expected 未命中，另 $mismatch 张在其它池（切相册后归池未更新？）", LogType.WARNING)
            }
        }
    }
    // 订阅相机预览照片流。
    LaunchedEffect(Unit) { mainViewModel.previewPhotos.collect { viewModel.onPreviewRemovedForCancel(it) } }
    // 每 15 秒清理过期的待处理预览
    LaunchedEffect(Unit) { while (true) { delay(15_000L); viewModel.pruneStalePendingPreviews() } }
    // Remembered once, so the same instance is both registered and unregistered. Its callbacks run
    // on the main looper and keep the context and view model from the first composition.
    val cameraObserver = remember {
        val handler = Handler(Looper.getMainLooper())
        object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) {
                // Each media-store change rescans a 30-second lookback window, so a burst of
                // changes triggers several overlapping scans.
                queryAndAddNewPhotos(context, viewModel, lookbackMs = 30_000L)
            }
        }
    }
    // 申请读取媒体权限，授权后补回近期照片。
    val mediaPermLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted && selectedAlbumId != null) queryAndAddNewPhotos(context, viewModel, lookbackMs = 30_000L)
    }
    // The permission is requested each time a different album is selected while it is still
    // missing.
    LaunchedEffect(selectedAlbumId) {
        if (selectedAlbumId != null && !hasMediaReadPermission(context)) {
            mediaPermLauncher.launch(mediaReadPermission())
        }
    }
    // 选中相册期间监听媒体库新增图片
    DisposableEffect(selectedAlbumId != null) {
        // Taken now: onDispose runs once the id is already null, after the album is cleared.
        val registered = selectedAlbumId != null
        if (registered) {
            context.contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, cameraObserver)
            queryAndAddNewPhotos(context, viewModel, lookbackMs = 30_000L)   // 进入时把近期已存入的补回来
        }
        onDispose { if (registered) context.contentResolver.unregisterContentObserver(cameraObserver) }
    }

    // Null when no id is selected or when the selected id is missing from the loaded list. In both
    // cases the console is shown.
    val selectedAlbum = albums.firstOrNull { it.id == selectedAlbumId }

    Column(
        Modifier
            .fillMaxSize()
            .background(background)
            .padding(top = if (selectedAlbum == null) workspaceTopInset else 0.dp),
    ) {
        if (selectedAlbum == null) {
            AlbumConsole(
                albums = albums,
                albumsState = albumsState,
                isUploading = isUploading,
                onRefresh = { viewModel.loadAlbums(force = true) },
                onSelect = viewModel::selectAlbum,
                onManagePhotos = { dialogAlbumId = it; showAlbumPhotos = true },
                onManageAlbums = { dialogAlbumId = it; showAlbumEdit = true },
            )
        } else {
            // The system back press is intercepted only in the workspace and routed to the same
            // exit request as the on-screen back button.
            BackHandler(enabled = true) { viewModel.requestExitAlbum() }
            AlbumWorkspace(
                mainViewModel = mainViewModel,
                albumId = selectedAlbum.id,
                albumName = selectedAlbum.name,
                viewModel = viewModel,
                items = items,
                isUploading = isUploading,
                uploadMode = uploadMode,
                categories = categories,
                selectedCategoryId = selectedCategoryId,
                isCategoryEnabled = isCategoryEnabled,
                cameraConnected = cameraConnected,
                ftpCameraConnected = ftpCameraConnected,
                isScanning = isScanning,
                cameraConnecting = cameraConnecting,
                cameraConnectElapsedSec = cameraConnectElapsedSec,
                cameraSessionUp = cameraSessionUp,
                cameraConnectHint = cameraConnectHint,
                cameraDiscovered = cameraDiscovered,
                usbConnectionMode = usbConnectionMode,
                ftpCameraEnabled = ftpCameraEnabled,
                ftpServerIpAddress = ftpServerIpAddress,
                ftpServerError = ftpServerError,
                topInset = workspaceTopInset,
                onBack = viewModel::requestExitAlbum,
                onPick = { importLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
            )
        }
    }

    // The exit callback reads isUploading.value at click time, because an upload may have started
    // after the dialog was drawn. If an upload is running, nothing happens and the dialog stays
    // open. Otherwise capture switches back to print first, then the prompt closes, then the album
    // is cleared.
    if (exitLivePrompt) LiveExitConfirmDialog(isUploading, viewModel::dismissExitLivePrompt) {
        if (!viewModel.isUploading.value) {
            mainViewModel.switchToPrintCapture()
            viewModel.dismissExitLivePrompt()
            viewModel.selectAlbum(null)
        }
    }
    // Cancel only closes the dialog. Success also force-reloads the albums so the new album
    // appears in the console.
    if (showCreateAlbumDialog) CreateAlbumDialog(viewModel, { showCreateAlbumDialog = false }, { showCreateAlbumDialog = false; viewModel.loadAlbums(force = true) }, selectedAlbumId == null)
    // Shows the photos of the album chosen in the console; the dialog only closes it.
    if (showAlbumPhotos) AlbumPhotosDialog(dialogAlbumId, viewModel) { showAlbumPhotos = false }
    // Closing the edit page force-reloads both albums and categories, since either may have
    // changed there.
    if (showAlbumEdit) AlbumEditWebViewDialog(dialogAlbumId, viewModel) { showAlbumEdit = false; viewModel.loadAlbums(force = true); viewModel.loadCategories(force = true) }
}

/**
 * Dismissing the dialog by tapping outside it or pressing back counts as continuing the live
 * session, not as exiting.
 */
@Composable
fun LiveExitConfirmDialog(isUploading: Boolean, onContinue: () -> Unit, onExit: () -> Unit) {
    // The platform default width is off, so the width comes from the modifiers: at most 340 dp,
    // with 24 dp of margin on each side on narrow screens.
    Dialog(onDismissRequest = onContinue, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.padding(horizontal = 24.dp).widthIn(max = 340.dp).fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(Color.White).padding(20.dp)) {
            Text("结束照片直播？", color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(7.dp))
            // While an upload runs, the text explains that exiting must wait; otherwise it says
            // new camera photos will go to the print workspace.
            Text(if (isUploading) "照片正在上传，完成后可以结束直播。" else "结束后，相机新拍的照片将进入打印工作台。", color = textSecondary, fontSize = 13.sp, lineHeight = 19.sp)
            Spacer(Modifier.height(20.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                Button(onClick = onContinue, modifier = Modifier.weight(1f).heightIn(min = 48.dp), shape = RoundedCornerShape(12.dp), colors = ButtonDefaults.buttonColors(Color(0xFFF0F1F3), textPrimary), contentPadding = PaddingValues(horizontal = 6.dp, vertical = 8.dp)) { Text("继续直播", fontSize = 12.sp, maxLines = 1) }
                // The exit button is disabled while uploading and uses the grey disabled colours.
                // The screen's exit callback also re-checks the upload state independently.
                Button(onClick = onExit, modifier = Modifier.weight(1f).heightIn(min = 48.dp), shape = RoundedCornerShape(12.dp), enabled = !isUploading, colors = ButtonDefaults.buttonColors(Color(0xFFFEECEC), Color(0xFFB42318), disabledContainerColor = Color(0xFFF0F1F3), disabledContentColor = textSecondary), contentPadding = PaddingValues(horizontal = 6.dp, vertical = 8.dp)) { Text("结束直播", fontSize = 12.sp, maxLines = 1) }
            }
        }
    }
}
