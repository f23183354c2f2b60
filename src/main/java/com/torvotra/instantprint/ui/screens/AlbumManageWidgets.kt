/*
 * Builds the Compose pieces of the album management screen: action buttons, status tabs and
 * category chips for filtering, a square grid cell for each photo, a dialog that moves selected
 * photos between categories, and a full-screen preview with visibility, crop and download actions.
 * A cell sends a tap either to selection or to preview, depending on the caller's multiSelect
 * flag, so the caller owns both the selection set and the choice of which photo to preview. The
 * move dialog and the preview read and write through PhotoLiveViewModel, passing albumId and photo
 * ids. Preview state is keyed by photo id, so opening a different photo starts from a fresh state.
 */
package com.torvotra.instantprint.ui.screens

import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Crop
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import androidx.lifecycle.viewmodel.compose.viewModel
import com.torvotra.instantprint.data.remote.AlbumPhoto
import com.torvotra.instantprint.data.remote.AlbumPrintMarkData
import com.torvotra.instantprint.ui.DialogMessageHost
import com.torvotra.instantprint.ui.MainViewModel
import com.torvotra.instantprint.ui.PhotoLiveViewModel
import com.torvotra.instantprint.ui.reclassifyManagePhotos
import com.torvotra.instantprint.ui.theme.primary
import com.torvotra.instantprint.ui.theme.textSecondary
import com.torvotra.instantprint.util.ossPhotoPreviewUrl
import com.torvotra.instantprint.util.ossPhotoThumbUrl
import java.io.File
import kotlinx.coroutines.launch

/**
 * 相册管理专用的 Compose 小组件：
 *  - ManageActionButton：轻量操作按钮
 *  - ManageStatusTab / CategoryChip：筛选标签条
 *  - ManagePhotoCell：九宫格成员，含缩略图 + 状态徽章 + 多选勾
 *  - ReclassifyDialog：选图后弹出移动分类对话框
 *  - ManagePhotoPreviewDialog：全屏预览 + 保存相册 / 隐藏 / 恢复 + 裁切
 */
@Composable
fun ManageActionButton(
    icon: (@Composable () -> Unit)?,
    label: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    isDestructive: Boolean = false
) {
    // Destructive actions replace the theme primary with a fixed warning fill, while disabled
    // styling still comes from ButtonDefaults.
    val bg = if (isDestructive) Color(0xFFE53935) else primary
    Button(
        onClick = onClick,
        enabled = enabled,
        shape = RoundedCornerShape(22.dp),
        colors = ButtonDefaults.buttonColors(containerColor = bg)
    ) {
        // A null icon leaves only the label, and the 4dp gap is added only when an icon exists, so
        // text-only buttons have no leading space.
        if (icon != null) {
            icon()
            Spacer(Modifier.width(4.dp))
        }
        Text(text = label, fontSize = 13.sp)
    }
}

/**
 * A tab that shows a label with its count above an underline indicator, where the caller decides
 * which tab is selected.
 */
@Composable
fun ManageStatusTab(
    label: String,
    count: Int,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The whole column is the tap target, so the text and the indicator respond as one.
    Column(
        modifier = modifier.clickable { onClick() },
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(6.dp))
        // The count follows the label after a single space, so a label "Hidden" with count 3 reads
        // "Hidden 3".
        Text(
            text = "$label $count",
            color = if (selected) primary else textSecondary,
            fontSize = 14.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
        )
        Spacer(Modifier.height(6.dp))
        // The indicator bar is always laid out and only its colour changes, so switching tabs
        // never shifts the label, and the 24dp horizontal padding keeps the bar narrower than the
        // tab.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp)
                .height(2.dp)
                .clip(RoundedCornerShape(1.dp))
                .background(if (selected) primary else Color.Transparent)
        )
    }
}

/**
 * A filter chip whose fill and text colour are its only sign of being selected.
 */
@Composable
fun CategoryChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // Clip comes before background and clickable so the fill and the ripple both follow the
    // rounded shape, and padding comes after clickable so the padded area is part of the tap
    // target.
    Text(
        text = label,
        modifier = Modifier
            .clip(RoundedCornerShape(14.dp))
            .background(if (selected) primary else Color(0xFFF0F1F3))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = if (selected) Color.White else textSecondary,
        fontSize = 13.sp,
        maxLines = 1
    )
}

/**
 * A grid cell for one photo: it picks a thumbnail source, falls back to a text placeholder,
 * overlays badges at the top left, and in multi-select mode shows a selection circle at the top
 * right.
 */
@Composable
fun ManagePhotoCell(
    photo: AlbumPhoto,
    multiSelect: Boolean,
    selected: Boolean,
    onToggleSelect: () -> Unit,
    onLongClick: () -> Unit,
    onPreview: (AlbumPhoto) -> Unit
) {
    // The load-failure flag is keyed on photo.id, so when the cell is reused for another photo the
    // flag resets and the new image is loaded.
    var imageError by remember(photo.id) { mutableStateOf(false) }
    // 优先用 thumbUrl；没有 thumbUrl 且文件不超过 20MB 时用原图地址生成缩略图，否则显示占位文字。
    val fallbackThumb = photo.size <= 20L * 1024 * 1024
    // A previous load failure wins and forces the placeholder. Otherwise the server thumbnail
    // comes first, then a thumbnail built from the full image for files up to 20 × 1024 × 1024 =
    // 20,971,520 bytes. For example, a 25 MiB photo with a blank thumbUrl gets an empty string.
    val directThumbUrl = if (imageError) ""
    else when {
        photo.thumbUrl.isNotBlank() -> ossPhotoThumbUrl(photo.thumbUrl)
        fallbackThumb -> ossPhotoThumbUrl(photo.url)
        else -> ""
    }
    // The lambda is remembered with every value it reads as a key, so it is rebuilt whenever the
    // photo, the mode or a callback changes, and a stale lambda cannot act on an earlier photo.
    val onCellClick = remember(photo, multiSelect, onToggleSelect, onPreview) {
        {
            // In multi-select mode a tap only toggles selection and never opens the preview, while
            // a long press is passed through unchanged in both modes.
            if (multiSelect) onToggleSelect()
            else onPreview(photo)
        }
    }
    // aspectRatio(1f) makes each cell square from the width its grid column gives it, and the clip
    // comes before background and the click handling so the rounded corners bound both.
    Box(
        modifier = Modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(6.dp))
            .background(Color(0xFFF2F2F3))
            .combinedClickable(
                onClick = onCellClick,
                onLongClick = onLongClick
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // A blank URL covers both the case with no usable thumbnail and a failed load. The
        // placeholder text uses the same 20 MiB boundary: larger files are described as still
        // generating, and smaller ones as having no thumbnail, which includes a small file whose
        // load failed.
        if (directThumbUrl.isBlank()) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = if (photo.size > 20L * 1024 * 1024) "缩略图生成中" else "暂无缩略图",
                    color = Color(0xFF8E8E93),
                    fontSize = 10.sp
                )
            }
        } else {
            // On error the flag flips, recomposition yields a blank URL, and the placeholder
            // replaces the image until photo.id changes.
            AsyncImage(
                model = directThumbUrl,
                contentDescription = photo.filename,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                onError = { imageError = true }
            )
        }
        // 左上徽章：修图状态 + AI 挑图标记（可同时显示）
        val retouchBadge: Pair<String, Color>? = when (photo.retouchStatus) {
            "original" -> "待修图" to Color(0xFFF57C00)
            "retouched" -> "已修图" to Color(0xFF2E7D32)
            else -> null
        }
        // The badge column is composed only when at least one badge applies. A retouchStatus other
        // than the two matched strings gives no retouch badge, and both badges can stack with 3dp
        // spacing between them.
        if (retouchBadge != null || photo.aiBad) {
            Column(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(4.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                if (retouchBadge != null) {
                    Text(
                        text = retouchBadge.first,
                        modifier = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .background(retouchBadge.second)
                            .padding(horizontal = 4.dp, vertical = 1.dp),
                        color = Color.White,
                        fontSize = 9.sp,
                        maxLines = 1
                    )
                }
                if (photo.aiBad) {
                    Text(
                        text = "AI 挑图",
                        modifier = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .background(Color(0xFFE53935))
                            .padding(horizontal = 4.dp, vertical = 1.dp),
                        color = Color.White,
                        fontSize = 9.sp,
                        maxLines = 1
                    )
                }
            }
        }
        // The selection circle appears only in multi-select mode and sits at the top right, so it
        // never covers the badges at the top left; when unselected it is an empty outlined circle.
        if (multiSelect) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(4.dp)
                    .size(22.dp)
                    .clip(CircleShape)
                    .background(if (selected) primary else Color.White.copy(alpha = 0.9f))
                    .border(1.dp, if (selected) primary else Color.Gray, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                if (selected) {
                    Icon(
                        Icons.Default.Done,
                        contentDescription = "已选",
                        tint = Color.White,
                        modifier = Modifier.size(14.dp)
                    )
                }
            }
        }
    }
}

/**
 * A dialog that moves every id in selectedIds into a chosen category, or out of any category,
 * through the view model.
 */
@Composable
fun ReclassifyDialog(
    albumId: Int,
    viewModel: PhotoLiveViewModel,
    selectedIds: Set<Long>,
    onDismiss: () -> Unit,
    onReclassified: () -> Unit
) {
    // Both flows are collected with lifecycle awareness, so collection pauses while the host is
    // below the started state, and the dialog never starts a category load itself.
    val categories by viewModel.manageCategories.collectAsStateWithLifecycle()
    val isLoading by viewModel.manageCategoriesLoading.collectAsStateWithLifecycle()

    // The platform default width is turned off so that the 28dp horizontal padding below, not the
    // system dialog width, sets how wide the card is.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // The outer padding comes before clip and background so it acts as a margin, and the inner
        // 20dp padding after them spaces the content inside the white card.
        Column(
            modifier = Modifier
                .padding(horizontal = 28.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(Color.White)
                .padding(20.dp)
        ) {
            // 标题行
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(primary.copy(alpha = 0.1f)),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Icons.Filled.Folder, contentDescription = null, tint = primary, modifier = Modifier.size(20.dp))
                }
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text("移动照片", color = Color(0xFF1F2329), fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    // The count comes straight from the set passed in and is not checked against
                    // the categories.
                    Text("已选 ${selectedIds.size} 张", color = textSecondary, fontSize = 12.sp)
                }
                IconButton(onClick = onDismiss) {
                    Icon(Icons.Default.Close, contentDescription = "取消", tint = textSecondary)
                }
            }
            Spacer(Modifier.height(16.dp))

            // The spinner shows only while loading with no categories yet, so a refresh over an
            // existing list keeps the list on screen instead of flashing the spinner. When loading
            // is done and the list is still empty, a hint to create categories first is shown
            // instead.
            when {
                isLoading && categories.isEmpty() -> {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(80.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(24.dp),
                            color = primary,
                            strokeWidth = 2.dp
                        )
                    }
                }
                categories.isEmpty() -> {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(80.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text("暂无分类，请先到「相册修改 → 照片分类」中新建", color = textSecondary, fontSize = 13.sp)
                    }
                }
                else -> {
                    // The list is capped at 320dp and scrolls beyond that, so a long category list
                    // cannot push the cancel button out of the dialog.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 320.dp)
                            .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // 「移出分类」
                        ReclassifyOptionRow(
                            icon = Icons.Filled.Delete,
                            iconTint = Color(0xFFE53935),
                            iconBg = Color(0xFFFDECEA),
                            label = "移出分类",
                            count = null,
                            onClick = { viewModel.reclassifyManagePhotos(albumId, selectedIds.toList(), null) { onReclassified() } }
                        )
                        // Each category row sends the same id list with that category's id, while
                        // the remove row above passes null as the target. The set is copied to a
                        // list at tap time, and onReclassified is passed into the view model call
                        // rather than called here, so a tap does not close the dialog by itself.
                        categories.forEach { category ->
                            ReclassifyOptionRow(
                                icon = Icons.Filled.Folder,
                                iconTint = primary,
                                iconBg = primary.copy(alpha = 0.1f),
                                label = category.name,
                                count = category.photoCount,
                                onClick = { viewModel.reclassifyManagePhotos(albumId, selectedIds.toList(), category.id) { onReclassified() } }
                            )
                        }
                    }
                }
            }

            Spacer(Modifier.height(16.dp))

            // Cancel calls the same onDismiss as the close icon and a tap outside the dialog.
            OutlinedButton(
                onClick = onDismiss,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(22.dp),
                border = BorderStroke(1.dp, Color(0xFFE5E6EB))
            ) {
                Text("取消", color = Color(0xFF374151))
            }
        }
    }
}

/**
 * One tappable row of the move dialog, where a null count means the row is not a category.
 */
@Composable
private fun ReclassifyOptionRow(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    iconTint: Color,
    iconBg: Color,
    label: String,
    count: Int?,
    onClick: () -> Unit
) {
    // Clickable sits after clip and background so the ripple is rounded, and before the padding so
    // the whole padded row can be tapped.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Color(0xFFF7F8FA))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(iconBg),
            contentAlignment = Alignment.Center
        ) {
            Icon(icon, contentDescription = null, tint = iconTint, modifier = Modifier.size(18.dp))
        }
        Spacer(Modifier.width(12.dp))
        // The label takes the remaining width, which pushes the count to the right edge.
        Text(label, color = Color(0xFF1F2329), fontSize = 15.sp, modifier = Modifier.weight(1f))
        // Only a null count hides the count text, so a category with zero photos still shows 0.
        if (count != null) {
            Text("$count 张", color = textSecondary, fontSize = 12.sp)
        }
    }
}

/**
 * 相册管理：单图预览大图。
 *
 * 全屏大图 + 底部操作条（切换可见性 / 裁切 / 打印 / 下载）。
 */
@Composable
fun ManagePhotoPreviewDialog(
    photo: AlbumPhoto,
    viewModel: PhotoLiveViewModel,
    albumId: Int,
    onDismiss: () -> Unit
) {
    // The context is captured during composition and used later from background threads for file
    // and gallery work.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // All preview state is keyed by photo.id, so showing a different photo resets crop mode, the
    // temporary file, the busy flag, the tip and the load-failure flag.
    var cropping by remember(photo.id) { mutableStateOf(false) }
    // 裁切用的本地文件（先把原图下载到临时文件）
    var localFile by remember(photo.id) { mutableStateOf<File?>(null) }
    // While busy is true, all the action chips are disabled.
    var busy by remember(photo.id) { mutableStateOf(false) }
    // tip holds the latest status message, and null hides the message line.
    var tip by remember(photo.id) { mutableStateOf<String?>(null) }
    var imageError by remember(photo.id) { mutableStateOf(false) }
    // 云打印这张照片：份数与是否已打印过（打印过的由电脑直接补打已有成品）
    val mainViewModel: MainViewModel = viewModel()
    var printing by remember(photo.id) { mutableStateOf(false) }
    val selectedCount = remember(photo.id) { mutableIntStateOf(1) }
    val submitting = remember(photo.id) { mutableStateOf(false) }
    val printMarks = remember(photo.id) { mutableStateOf(emptyMap<Long, AlbumPrintMarkData>()) }

    // 大图用 preview 尺寸 URL
    val previewUrl = if (imageError) "" else when {
        // Unlike the grid cell, the preview always asks for the preview rendition of photo.url,
        // and thumbUrl only decides whether that is allowed. For example, a 30 MiB photo that
        // already has a thumbnail still gets a preview, while one without a thumbnail shows the
        // waiting message.
        photo.thumbUrl.isNotBlank() || photo.size <= 20L * 1024 * 1024 ->
            ossPhotoPreviewUrl(photo.url)
        else -> ""
    }

    // The default width is disabled so the black Box can fill the whole screen.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
        ) {
            if (previewUrl.isBlank()) {
                Text(
                    text = "缩略图生成中，请稍后刷新再试",
                    modifier = Modifier.align(Alignment.Center),
                    color = Color.White,
                    fontSize = 14.sp
                )
            } else {
                // Fit scaling keeps the whole picture visible, and the 48dp vertical padding
                // leaves room for the close button and the bottom bar.
                AsyncImage(
                    model = previewUrl,
                    contentDescription = photo.originalName.ifBlank { photo.filename },
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 8.dp, vertical = 48.dp),
                    contentScale = ContentScale.Fit,
                    onError = { imageError = true }
                )
            }

            // 右上角关闭
            IconButton(
                onClick = onDismiss,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(8.dp)
                    .background(Color(0x66000000), CircleShape)
            ) {
                Icon(Icons.Default.Close, contentDescription = "关闭", tint = Color.White)
            }

            // 底部：文件名 + 操作条，每个按钮图标 + 文字，间隔均匀
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The size is appended only when both dimensions are positive, so 4000 and 3000
                // give the name followed by 4000×3000, and a zero in either leaves just the name.
                Text(
                    text = (photo.originalName.ifBlank { photo.filename })
                        .let { name -> if (photo.width > 0 && photo.height > 0) "$name  ${photo.width}×${photo.height}" else name },
                    color = Color.White,
                    fontSize = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(10.dp))
                // 可见性切换：根据当前状态给出对应动作
                val nextStatus = when (photo.status) {
                    "hidden" -> "show"
                    "deleted" -> "restore"
                    else -> "hidden"
                }
                // The label follows the same mapping as nextStatus: a hidden photo is offered
                // show, a deleted one is offered restore, and any other status, including
                // unexpected values, is offered hide.
                val visActionLabel = when (photo.status) {
                    "hidden" -> "显示"
                    "deleted" -> "恢复到隐藏列表"
                    else -> "隐藏"
                }
                // The open-eye icon marks actions that bring a photo back, and the crossed-out
                // icon marks hiding.
                val visActionIcon = if (photo.status == "hidden" || photo.status == "deleted") Icons.Default.Visibility else Icons.Default.VisibilityOff
                // Each chip has weight 1f, so the chips share the row width equally.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(Color(0xE61A1A1A))
                        .padding(4.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // 可见性切换
                    PreviewActionChip(
                        text = visActionLabel,
                        icon = visActionIcon,
                        modifier = Modifier.weight(1f),
                        enabled = !busy,
                        onClick = {
                            busy = true
                            viewModel.updateManagePhotosStatus(albumId, listOf(photo.id), nextStatus)
                            busy = false
                            onDismiss()
                        }
                    )
                    // 先下载原图到临时文件，再进入裁切
                    PreviewActionChip(
                        text = "裁切",
                        icon = Icons.Default.Crop,
                        modifier = Modifier.weight(1f),
                        enabled = !busy,
                        onClick = {
                            busy = true
                            tip = "正在下载原图…"
                            val srcUrl = photo.url
                            val name = photo.originalName.ifBlank { photo.filename }
                            Thread {
                                // This runs on a plain background thread, so the download result
                                // is awaited off the main thread, and a null result counts as
                                // failure.
                                val file = downloadCloudPhotoToTemp(context, srcUrl, name)
                                // The result is posted to the main looper so that state writes
                                // happen on the main thread. busy clears in both outcomes, and on
                                // success setting localFile and then cropping opens the crop page
                                // composed below.
                                android.os.Handler(android.os.Looper.getMainLooper()).post {
                                    busy = false
                                    if (file != null) {
                                        localFile = file
                                        cropping = true
                                    } else {
                                        // On failure localFile stays null and crop mode stays off,
                                        // so the chips enable again with only the error tip
                                        // showing.
                                        tip = "原图下载失败，请检查网络后重试"
                                    }
                                }
                            }.start()
                        }
                    )
                    PreviewActionChip(
                        text = "打印",
                        icon = Icons.Default.Print,
                        modifier = Modifier.weight(1f),
                        enabled = !busy,
                        onClick = {
                            printing = true
                            scope.launch { viewModel.getAuthToken()?.let { fetchPrintedMarks(it, printMarks, listOf(photo.id), false) } }
                        }
                    )
                    // 下载到系统相册
                    PreviewActionChip(
                        text = "下载",
                        icon = Icons.Default.Download,
                        modifier = Modifier.weight(1f),
                        enabled = !busy,
                        onClick = {
                            busy = true
                            tip = "正在下载原图…"
                            val srcUrl = photo.url
                            val name = photo.originalName.ifBlank { photo.filename }
                            downloadCloudPhotoToGallery(context, srcUrl, name) { ok ->
                                busy = false
                                // The callback both clears busy and sets the outcome tip, and
                                // unlike crop it never touches localFile or cropping.
                                tip = if (ok) "已保存到相册（Pictures/TORVOTRA）" else "下载失败，请检查网络后重试"
                            }
                        }
                    )
                }
                // The message line exists only while tip is non-null, and a message stays until it
                // is replaced, because nothing here sets tip back to null.
                tip?.let {
                        Spacer(Modifier.height(6.dp))
                        Text(it, color = Color(0xFFC9CED6), fontSize = 11.sp, maxLines = 1)
                    }
            }
        }
        DialogMessageHost()
    }

    // 裁切页：读取已下载的本地文件
    val file = localFile
    // The crop page is composed outside the preview Dialog, and only when cropping is on and a
    // downloaded file exists. A local copy of localFile is needed because a delegated var cannot
    // be smart-cast.
    if (cropping && file != null) {
        // The temporary file is passed as a file URI string, which serves both as the image to
        // crop and as its preview source.
        val sourceUri = Uri.fromFile(file).toString()
        LightboxCropEditor(
            imageUri = sourceUri,
            onSave = { newUri ->
                cropping = false
                // 裁切结果保存到系统相册
                val path = Uri.parse(newUri).path
                if (path != null) {
                    // The saved result's path becomes a File again, and when the URI has no path
                    // nothing is saved and the tip is left unchanged, with crop mode already off.
                    val out = File(path)
                    tip = "正在保存到相册…"
                    // The gallery save runs off the main thread and its result tip is posted back
                    // to the main looper. busy is not set here, so the chips stay enabled during
                    // the save.
                    Thread {
                        // The saved file takes the original name, or the filename when the
                        // original name is blank.
                        val ok = saveLocalFileToGallery(context, out, photo.originalName.ifBlank { photo.filename })
                        android.os.Handler(android.os.Looper.getMainLooper()).post {
                            tip = if (ok) "裁切结果已保存到相册（Pictures/TORVOTRA）" else "保存相册失败"
                        }
                    }.start()
                }
            },
            onCancel = { cropping = false },
            fallbackImageUri = sourceUri
        )
    }
    if (printing) {
        val mark = printMarks.value[photo.id]
        AlertDialog(
            onDismissRequest = { printing = false },
            title = ComposableSingletonsPrintAlbumPageKt.printPhotoTitle,
            text = {
                Column {
                    if (mark != null) Text("已打印 ${mark.total} 张，电脑将直接补打已有成品", fontSize = 13.sp)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("份数", modifier = Modifier.weight(1f))
                        Text("－", fontSize = 22.sp, modifier = Modifier.clickable { if (selectedCount.intValue > 1) selectedCount.intValue-- }.padding(horizontal = 12.dp))
                        Text("${selectedCount.intValue}", fontSize = 18.sp)
                        Text("＋", fontSize = 22.sp, modifier = Modifier.clickable { if (selectedCount.intValue < 20) selectedCount.intValue++ }.padding(horizontal = 12.dp))
                    }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !submitting.value,
                    onClick = {
                        submitting.value = true
                        scope.launch { submitAlbumPhotoPrint(mainViewModel, photo, mark != null, { printing = false }, selectedCount, submitting) }
                    },
                    content = ComposableSingletonsPrintAlbumPageKt.printButtonLabel,
                )
            },
            dismissButton = { TextButton(onClick = { printing = false }, content = ComposableSingletonsPrintAlbumPageKt.cancelPrintLabel) },
        )
    }
}

/** 预览底部操作条中的单个按钮：图标 + 文字，等宽平铺 */
@Composable
private fun PreviewActionChip(
    text: String,
    icon: ImageVector,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    // A disabled chip dims both its tint and its background, and clickable(enabled = false)
    // ignores taps, so while busy all the chips look dimmed and do nothing.
    val tint = if (enabled) Color.White else Color(0xFF6B7280)
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(Color.White.copy(alpha = if (enabled) 0.10f else 0.04f))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 0.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon's content description repeats the label text.
        Icon(icon, contentDescription = text, tint = tint, modifier = Modifier.size(15.dp))
        Spacer(Modifier.width(5.dp))
        Text(text, color = tint, fontSize = 12.5.sp, fontWeight = FontWeight.Medium, maxLines = 1)
    }
}
