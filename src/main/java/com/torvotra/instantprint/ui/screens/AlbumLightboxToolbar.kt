/*
 * Draws the bottom toolbar of the photo viewer: an adjustment panel that appears only while an
 * edit mode is active, above a dark rounded row of tool buttons and an upload-status button. Edit
 * mode, slider values, the saving flag and the current item all belong to the caller, and the
 * toolbar only reports changes through the callbacks. It keeps its own remembered state for the AI
 * colour panel, the AI busy flag, one queued AI request and the cloud retouch dialog. An AI colour
 * request decodes the item's image, runs the colour mode and the save on the IO dispatcher, then
 * swaps the new image into the view model and the caller. The status button takes its text and its
 * enabled state from the item's upload status, and its click goes to upload, retry or share
 * visibility.
 */
package com.torvotra.instantprint.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.AutoFixHigh
import androidx.compose.material.icons.filled.Crop
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvotra.instantprint.ui.PhotoLiveItem
import com.torvotra.instantprint.ui.PhotoLiveUploadStatus
import com.torvotra.instantprint.ui.PhotoLiveViewModel
import com.torvotra.instantprint.ui.UploadPhase
import com.torvotra.instantprint.ui.canChangeShareVisibility
import com.torvotra.instantprint.ui.getCloudStatusLabel
import com.torvotra.instantprint.ui.components.Toast
import com.torvotra.instantprint.ui.theme.primary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// 查看态底部工具条：编辑面板 + 滤镜/曝光/色调/裁切 + AI 调色 + 云修图 + 上传状态按钮。
@Composable
fun AlbumLightboxToolbar(
    modifier: Modifier = Modifier,
    editMode: LightboxEditMode,
    selectedFilter: LightboxFilter,
    exposure: Float,
    contrast: Float,
    temperature: Float,
    highlights: Float,
    lights: Float,
    shadows: Float,
    whites: Float,
    blacks: Float,
    tint: Float,
    vibrance: Float,
    saturation: Float,
    isSaving: Boolean,
    lightItem: PhotoLiveItem,
    context: Context,
    scope: CoroutineScope,
    viewModel: PhotoLiveViewModel,
    onEditModeChange: (LightboxEditMode) -> Unit,
    onSelectedFilterChange: (LightboxFilter) -> Unit,
    onExposureChange: (Float) -> Unit,
    onContrastChange: (Float) -> Unit,
    onTemperatureChange: (Float) -> Unit,
    onHighlightsChange: (Float) -> Unit,
    onLightsChange: (Float) -> Unit,
    onShadowsChange: (Float) -> Unit,
    onWhitesChange: (Float) -> Unit,
    onBlacksChange: (Float) -> Unit,
    onTintChange: (Float) -> Unit,
    onVibranceChange: (Float) -> Unit,
    onSaturationChange: (Float) -> Unit,
    onIsSavingChange: (Boolean) -> Unit,
    onShowCropPage: () -> Unit,
    onLightItemChange: (PhotoLiveItem) -> Unit
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The spacer sits inside the same branch as the panel, so no gap is left above the row
        // when the mode is NONE.
        if (editMode != LightboxEditMode.NONE) {
            LightboxEditPanel(
                editMode = editMode,
                selectedFilter = selectedFilter,
                exposure = exposure,
                contrast = contrast,
                temperature = temperature,
                highlights = highlights,
                lights = lights,
                shadows = shadows,
                whites = whites,
                blacks = blacks,
                tint = tint,
                vibrance = vibrance,
                saturation = saturation,
                onFilterChange = onSelectedFilterChange,
                onExposureChange = onExposureChange,
                onContrastChange = onContrastChange,
                onTemperatureChange = onTemperatureChange,
                onHighlightsChange = onHighlightsChange,
                onLightsChange = onLightsChange,
                onShadowsChange = onShadowsChange,
                onWhitesChange = onWhitesChange,
                onBlacksChange = onBlacksChange,
                onTintChange = onTintChange,
                onVibranceChange = onVibranceChange,
                onSaturationChange = onSaturationChange
            )
            Spacer(Modifier.height(10.dp))
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(Color.Black.copy(alpha = 0.55f))
                .padding(horizontal = 10.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.Start),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The tool buttons toggle: tapping the active tool sets NONE, and tapping another one
            // switches straight to it. For example, with editMode BRIGHTNESS, tapping 滤镜 gives
            // FILTER, and tapping it again gives NONE.
            LightboxToolItem(
                icon = { Icon(Icons.Default.AutoFixHigh, contentDescription = "滤镜", tint = Color.White) },
                label = "滤镜",
                onClick = {
                    onEditModeChange(
                        if (editMode == LightboxEditMode.FILTER) LightboxEditMode.NONE else LightboxEditMode.FILTER
                    )
                }
            )
            LightboxToolItem(
                icon = { Icon(Icons.Default.WbSunny, contentDescription = "曝光", tint = Color.White) },
                label = "曝光",
                onClick = {
                    onEditModeChange(
                        if (editMode == LightboxEditMode.BRIGHTNESS) LightboxEditMode.NONE else LightboxEditMode.BRIGHTNESS
                    )
                }
            )
            LightboxToolItem(
                icon = { Icon(Icons.Default.Palette, contentDescription = "色调", tint = Color.White) },
                label = "色调",
                onClick = {
                    onEditModeChange(
                        if (editMode == LightboxEditMode.COLOR) LightboxEditMode.NONE else LightboxEditMode.COLOR
                    )
                }
            )
            // Crop has no panel. It clears the edit mode first, so no adjustment panel stays open
            // behind the crop page.
            LightboxToolItem(
                icon = { Icon(Icons.Default.Crop, contentDescription = "裁切", tint = Color.White) },
                label = "裁切",
                onClick = {
                    onEditModeChange(LightboxEditMode.NONE)
                    onShowCropPage()
                }
            )
            // ── AI 调色 ──────────────────────────────
            val colorMode = AiColorModes.byId("torvotra")
            // These remembered flags survive recomposition but belong to this toolbar instance.
            // They are gone if the toolbar leaves composition.
            var showAiColorPanel by remember { mutableStateOf(false) }
            // 串行化队列：上一档跑完时若有新的 (mode, level)，顺序接棒。
            // 队列长度恒定 1：用户连点多档只保留最后一档，被覆盖的中间档不重做。
            var aiBusy by remember { mutableStateOf(false) }
            var pendingApply by remember { mutableStateOf<Pair<AiColorModes.Style, Float>?>(null) }
            // If a run is already going, the call only overwrites pendingApply and returns.
            // Otherwise it sets aiBusy and starts one coroutine, and that coroutine drains the
            // queue itself.
            fun runOneApply(
                mode: AiColorModes.Style,
                strength: Float
            ) {
                if (aiBusy) {
                    pendingApply = mode to strength      // 排队，等当前跑完再接
                    return
                }
                aiBusy = true
                // Each loop pass handles curMode/curStrength, then takes pendingApply. For
                // example, taps at 0.3, 0.6 and 0.9 during the first run leave pending at 0.9. The
                // second pass runs 0.9, and 0.6 is never applied.
                scope.launch {
                    var curMode = mode
                    var curStrength  = strength
                    while (true) {
                        // 先按 id 解析原图，解析或解码失败再退回 uri
                        val source: Bitmap? = runCatching {
                            Uri.parse(lightItem.id)
                        }.getOrNull()?.let { decodeBitmapFromUri(context, it) }
                            ?: runCatching {
                                Uri.parse(lightItem.uri)
                            }.getOrNull()?.let { decodeBitmapFromUri(context, it) }
                        // Both the busy flag and the queue are cleared here, so any queued request
                        // is dropped. return@launch leaves before the reset after the loop, so
                        // aiBusy has to be cleared at this point.
                        if (source == null) {
                            aiBusy = false
                            pendingApply = null
                            Toast.makeText(context, "无法加载图片", Toast.LENGTH_SHORT).show()
                            return@launch
                        }
                        // While this flag is true, the AI and cloud buttons ignore taps, because
                        // both check isSaving.
                        onIsSavingChange(true)
                        // A null from either the colour mode or the save makes newUriStr null, and
                        // that leads to the failure toast.
                        val newUriStr: String? = withContext(Dispatchers.IO) {
                            AiColorModes.apply(source, curMode, curStrength, null, context)
                                ?.let { saveEditedBitmap(context, it) }
                        }
                        onIsSavingChange(false)
                        if (newUriStr != null) {
                            // The view model entry keeps the same id but points to the new image.
                            // The caller gets a copy with placeholderUri cleared.
                            viewModel.replaceItemImage(lightItem.id, newUriStr)
                            onLightItemChange(lightItem.copy(uri = newUriStr, placeholderUri = null))
                            // The percentage is cut off, not rounded: strength 0.75 shows 75%, and
                            // 0.999 shows 99%.
                            Toast.makeText(context, "${curMode.label} ${ (curStrength*100).toInt()}%", Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(context, "${curMode.label} 失败", Toast.LENGTH_SHORT).show()
                        }
                        // The pending request is read and cleared together, so a request that
                        // arrives during the next pass queues again instead of being lost.
                        val next = pendingApply
                        pendingApply = null
                        if (next == null) break
                        curMode = next.first
                        curStrength  = next.second
                    }
                    // The flag is reset only after the queue is empty.
                    aiBusy = false
                }
            }

            // The tap opens the panel only when no save is running. A tap while saving is ignored.
            LightboxToolItem(
                icon = { Icon(Icons.Default.AutoAwesome, contentDescription = "AI 调色", tint = Color.White) },
                label = "AI 调色",
                onClick = {
                    if (!isSaving) showAiColorPanel = true
                }
            )

            // The panel sees aiBusy. Every apply from it uses the single mode looked up by fixed
            // id above, with the strength the user chose.
            if (showAiColorPanel) {
                AiColorModePanel(
                    isBusy = aiBusy,
                    onDismiss = { showAiColorPanel = false },
                    onApply = { strength -> runOneApply(colorMode, strength) }
                )
            }

            // ── 云修图入口 ──
            var showCloud by remember { mutableStateOf(false) }
            LightboxToolItem(
                icon = {
                    Icon(
                        Icons.Default.AutoFixHigh,
                        contentDescription = "云修图",
                        tint = Color.White
                    )
                },
                label = "云修图",
                onClick = {
                    if (!isSaving) {
                        // The edit mode is set to NONE before the dialog opens, so no adjustment
                        // panel stays visible under it.
                        onEditModeChange(LightboxEditMode.NONE)
                        showCloud = true
                    }
                }
            )
            if (showCloud) {
                // On a result, the image is swapped just as in the AI path, with the view model
                // updated and placeholderUri cleared, and the dialog closes itself.
                CloudRetouchDirectDialog(
                    lightItem = lightItem,
                    viewModel = viewModel,
                    onDismiss = { showCloud = false },
                    onResult = { newUri ->
                        viewModel.replaceItemImage(lightItem.id, newUri)
                        onLightItemChange(lightItem.copy(uri = newUri, placeholderUri = null))
                        showCloud = false
                        Toast.makeText(context, "青桉云修完成", Toast.LENGTH_SHORT).show()
                    }
                )
            }

            // The weighted spacer takes the free width and pushes the status button to the far
            // right of the row.
            Spacer(Modifier.weight(1f))

            // ── 右侧状态按钮：上传状态文字 ──
            val canShare = canChangeShareVisibility(lightItem, hide = !lightItem.remoteHidden)
            // Branch order matters: pendingOriginal wins over any status and disables the button.
            // A status not listed shows 上传 but stays disabled. SUCCESS and SKIPPED are enabled
            // only when canShare is true.
            val (btnText, btnEnabled) = when {
                lightItem.pendingOriginal ->
                    "读原图…" to false
                lightItem.status == PhotoLiveUploadStatus.PENDING ->
                    "上传" to true
                lightItem.status == PhotoLiveUploadStatus.QUEUED ->
                    "等待中" to false
                lightItem.status == PhotoLiveUploadStatus.UPLOADING ->
                    "上传中 ${lightItem.progress}%" to false
                lightItem.status == PhotoLiveUploadStatus.SUCCESS ||
                    lightItem.status == PhotoLiveUploadStatus.SKIPPED ->
                    getCloudStatusLabel(lightItem) to canShare
                // A FAILED item waiting for server confirmation gets a different label but stays
                // enabled, and its click still calls retryItem.
                lightItem.status == PhotoLiveUploadStatus.FAILED ->
                    (if (lightItem.phase == UploadPhase.AWAITING_CONFIRMATION) "待服务器确认" else "重传") to true
                else ->
                    "上传" to false
            }
            // When the button is disabled, the pill is drawn at half alpha and clickable ignores
            // taps.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(if (btnEnabled) primary else primary.copy(alpha = 0.5f))
                    .clickable(enabled = btnEnabled, onClick = {
                        when (lightItem.status) {
                            PhotoLiveUploadStatus.PENDING -> viewModel.startUpload(lightItem.id)
                            PhotoLiveUploadStatus.FAILED -> viewModel.retryItem(lightItem)
                            else -> viewModel.requestShareVisibility(lightItem)
                        }
                    })
                    .padding(horizontal = 18.dp, vertical = 10.dp),
                contentAlignment = Alignment.Center
            ) {
                // The label comes from the when above, so it tracks the same state that decides
                // whether the button is enabled.
                Text(
                    text = btnText,
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    fontSize = 14.sp
                )
            }
        }
    }
}
