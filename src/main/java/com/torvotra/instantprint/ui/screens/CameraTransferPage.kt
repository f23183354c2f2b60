package com.torvotra.instantprint.ui.screens

import android.graphics.BitmapFactory
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.TextButton
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import com.torvotra.instantprint.data.model.PhotoSource
import com.torvotra.instantprint.ui.DialogMessageHost
import com.torvotra.instantprint.ui.loadPreview
import com.torvotra.instantprint.ui.showToast
import java.io.File
import kotlinx.coroutines.launch
import androidx.compose.ui.graphics.ColorMatrix as ComposeColorMatrix
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.torvotra.instantprint.data.model.CameraPhoto
import com.torvotra.instantprint.ui.MainViewModel
import com.torvotra.instantprint.ui.openCameraBrowse
import com.torvotra.instantprint.ui.theme.Primary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 相机传来的一张照片全屏查看：打印或跳过；「读取相机照片」打开相机存储卡浏览。
 * 「编辑」可裁切、滤镜、AI 调色后再打印：相机照片的修图版成为它的打印源，电脑照片替换电脑端的打印源（可恢复原图）。
 */
@Composable
fun CameraTransferScreen(
    viewModel: MainViewModel,
    photo: CameraPhoto,
    onPrint: () -> Unit,
    onSkip: () -> Unit,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val pc = photo.source == PhotoSource.COMPUTER
    // 每次修图保存后加一，重新读取显示的照片
    var editRev by remember(photo.id) { mutableIntStateOf(0) }
    var bitmap by remember(photo.id) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(photo.id, editRev) {
        if (pc) {
            viewModel.loadPreview(photo.absoluteIndex, force = editRev > 0)
            return@LaunchedEffect
        }
        val path = viewModel.printSourcePath(photo)?.takeIf { it.isNotBlank() } ?: photo.thumbnailPath?.takeIf { it.isNotBlank() }
        if (path != null) {
            bitmap = withContext(Dispatchers.IO) {
                val opts = BitmapFactory.Options().apply { inSampleSize = 2 }
                runCatching { BitmapFactory.decodeFile(path, opts)?.asImageBitmap() }.getOrNull()
            }
        }
    }
    // 电脑照片：电脑端的预览图，也是修图的底图
    val pcBitmap = remember(photo.id) { mutableStateOf<Bitmap?>(null) }
    val currentPreview by viewModel.currentPreview.collectAsStateWithLifecycle()
    LaunchedEffect(currentPreview) {
        currentPreview?.takeIf { pc && it.fileName == photo.name }?.let { updateComputerPreviewBitmap(it, pcBitmap) }
    }
    val shown = if (pc) pcBitmap.value?.asImageBitmap() else bitmap

    var editing by remember(photo.id) { mutableStateOf(false) }
    // 修图的底图 URI：相机照片为当前打印源（修过的接着修），电脑照片为预览图存成的临时文件
    var editSrc by remember(photo.id) { mutableStateOf<String?>(null) }
    var cropping by remember(photo.id) { mutableStateOf(false) }
    // 滤镜 / AI 调色的预览，保存前可按住「对比」看原图
    var toneMode by remember(photo.id) { mutableStateOf<String?>(null) }
    var tonePreview by remember(photo.id) { mutableStateOf<Bitmap?>(null) }
    var comparing by remember { mutableStateOf(false) }
    val aiMode = remember { mutableStateOf(AiColorModes.byId("torvotra")) }
    val aiStrength = remember { mutableFloatStateOf(AiColorModes.DEFAULT_STRENGTH) }
    val filterMatrix = remember { buildEditColorMatrix(LightboxFilter.TORVOTRA, 0f, 1f, 1f) }
    fun startEdit() = scope.launch {
        editSrc = if (pc) pcBitmap.value?.let { bmp ->
            withContext(Dispatchers.IO) {
                File(context.cacheDir, "pc_edit.jpg").also { f -> f.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 95, it) } }
            }
        }?.let { Uri.fromFile(it).toString() } else viewModel.printSourcePath(photo)?.let { Uri.fromFile(File(it)).toString() }
        editing = editSrc != null
    }
    // 保存修图：相机照片存为修图版，printSourcePath 打印时取它；电脑照片替换电脑端的打印源
    fun keepEdit(edited: Bitmap?) = scope.launch {
        val saved = if (edited == null) null else if (pc) edited.takeIf { viewModel.replaceComputerPhoto(photo.name, it) }?.let { bmp ->
            withContext(Dispatchers.IO) {
                File(context.cacheDir, "pc_edit.jpg").also { f -> f.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 95, it) } }.path
            }
        }
        else saveEditedBitmap(context, photo, edited)?.also { viewModel.photoEditOverridePaths[photo.id] = it }
        if (saved != null) {
            editSrc = Uri.fromFile(File(saved)).toString()
            editRev++
        } else viewModel.showToast("保存失败，请重试")
        toneMode = null
        tonePreview = null
    }

    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            val preview = tonePreview?.takeIf { !comparing }
            (preview?.asImageBitmap() ?: shown)?.let {
                Image(
                    it, contentDescription = photo.name, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit,
                    colorFilter = if (preview != null && toneMode == "filter") ColorFilter.colorMatrix(ComposeColorMatrix(filterMatrix.array)) else null,
                )
            }
            Row(
                Modifier.fillMaxWidth().statusBarsPadding().padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onClose, content = ComposableSingletonsCameraTransferScreenKt.closeIcon)
                Text(photo.name, color = Color.White, fontSize = 14.sp, modifier = Modifier.weight(1f))
                TextButton(onClick = { if (editing) editing = false else startEdit() }) { Text("编辑", color = Color.White) }
                Surface(
                    onClick = { viewModel.openCameraBrowse() },
                    shape = RoundedCornerShape(999.dp),
                    color = Color.White,
                    content = ComposableSingletonsCameraTransferScreenKt.readCameraPhotosLabel,
                )
            }
            Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().navigationBarsPadding().padding(16.dp)) {
                val src = editSrc
                if (editing && src != null) Row(Modifier.fillMaxWidth().padding(bottom = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (toneMode == null) {
                        EditChip("裁切") { cropping = true }
                        EditChip("滤镜") {
                            toneMode = "filter"
                            scope.launch { tonePreview = withContext(Dispatchers.IO) { StartEditColorBaseLambda(context, src)(this) } }
                        }
                        EditChip("AI 调色") {
                            toneMode = "ai"
                            scope.launch { tonePreview = withContext(Dispatchers.Default) { EditAiColorOutLambda(context, src, aiMode.value, aiStrength.floatValue)(this) } }
                        }
                        if (pc && viewModel.lanReplacedFileNames[photo.name] == true) EditChip("恢复原图") {
                            scope.launch { if (viewModel.restoreComputerPhoto(photo.name)) editRev++ }
                        }
                    } else {
                        Text(
                            "对比", color = Color.White, fontSize = 13.sp,
                            modifier = Modifier.background(Color.White.copy(alpha = 0.18f), RoundedCornerShape(999.dp))
                                .pointerInput(Unit) { detectTapGestures(onPress = PrintLightboxCompareChipHoldLambda { comparing = it }) }
                                .padding(horizontal = 12.dp, vertical = 6.dp),
                        )
                        EditChip("取消") { toneMode = null; tonePreview = null }
                        EditChip("保存") {
                            scope.launch {
                                keepEdit(withContext(Dispatchers.IO) {
                                    if (toneMode == "filter") commitEditColorOut(context, src, List(8) { 0f }, filterMatrix)
                                    else commitEditAiColorOut(context, src, aiMode, aiStrength)
                                })
                            }
                        }
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedButton(
                        onClick = onSkip,
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White),
                        content = ComposableSingletonsCameraTransferScreenKt.skipButtonLabel,
                    )
                    Spacer(Modifier.width(12.dp))
                    Button(
                        onClick = onPrint,
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(containerColor = Primary),
                    ) { Text("打印", fontSize = 16.sp) }
                }
            }
        }
        DialogMessageHost()
    }
    if (cropping) editSrc?.let { src ->
        LightboxCropEditor(
            imageUri = src,
            onSave = { uri ->
                cropping = false
                scope.launch { keepEdit(withContext(Dispatchers.IO) { decodeBitmapFromUri(context, Uri.parse(uri)) }) }
            },
            onCancel = { cropping = false },
        )
    }
}

/** 编辑条上的一个按钮 */
@Composable
private fun EditChip(text: String, onClick: () -> Unit) {
    Surface(onClick = onClick, shape = RoundedCornerShape(999.dp), color = Color.White.copy(alpha = 0.18f)) {
        Text(text, color = Color.White, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp))
    }
}
