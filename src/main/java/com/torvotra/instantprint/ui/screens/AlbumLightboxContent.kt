/*
 * Draws a full-screen photo viewer as layers inside the caller's Box: the incoming photo during a
 * vertical swipe, the main image with the caller's zoom, pan and color filter, a
 * hold-to-see-original overlay, an index counter and a toggleable info panel. The caller owns the
 * swipe offset, scale, offsets and info-panel visibility. The only local state is the hold flag,
 * which is reset for each photo id. String sources go through lightboxDecodeModel to cap decode
 * size. Later children paint over earlier ones, so the original overlay covers the main image and
 * the controls sit on top of both.
 */
package com.torvotra.instantprint.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Layers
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
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import com.torvotra.instantprint.ui.PhotoLiveItem
import com.torvotra.instantprint.ui.getCloudStatusLabel
import com.torvotra.instantprint.util.ossResizeUrl
import java.io.File

/**
 * Lightbox 渲染内容（上滑切换预览 + 主图 + 按住看原图 + 顶部计数 + 照片信息面板）。
 * 必须由外层 Box 的 BoxScope receiver 调用（以便本函数使用 align / fillMaxSize）。
 */
@Composable
fun BoxScope.AlbumLightboxContent(
    // 上滑切换
    swipeTarget: PhotoLiveItem?,
    swipeOffsetY: Float,
    screenHeightPx: Float,
    // 当前照片
    lightItem: PhotoLiveItem,
    // 调色预览
    hasToneEdit: Boolean,
    tonePreview: Bitmap?,
    previewColorFilter: ColorFilter?,
    // 缩放与平移
    scale: Float,
    offsetX: Float,
    offsetY: Float,
    // 计数
    lightboxIndex: Int,
    lightboxTotal: Int,
    // 照片信息
    showPhotoInfo: Boolean,
    onShowPhotoInfoChange: (Boolean) -> Unit,
) {
    val context = LocalContext.current
    val cloudState = lightItem.cloudState
    // 仅当 id 指向存在的本地文件或 content uri 时才可作为本地原图
    val localOriginalUri = lightItem.id.takeIf { id ->
        val parsed = Uri.parse(id)
        // A file uri counts as a local original only when its path is an existing regular file. A
        // content uri is accepted without a check. Any other scheme, such as https, or no scheme
        // at all gives null.
        if (parsed.scheme == "file") {
            val path = parsed.path
            path != null && File(path).isFile
        } else {
            parsed.scheme == "content"
        }
    }
    // A local original wins over the cloud originalUrl, so the overlay shows the on-device file
    // when there is one.
    val originalSource = localOriginalUri ?: cloudState?.originalUrl
    // The button is offered only when an original exists and the displayed image can differ from
    // it: a tone preview, a remote show url, or a uri that differs from the id. For example, a
    // local file whose uri equals its id, with no edit and no remote url, gets no button.
    val canShowOriginal = originalSource != null && (((hasToneEdit && tonePreview != null) || lightItem.remoteShowUrl != null || lightItem.uri != lightItem.id))
    // Keyed on lightItem.id so that moving to another photo starts with the hold released.
    var showOriginalByHold by remember(lightItem.id) { mutableStateOf(false) }

    // Source priority: the tone-preview bitmap, then the remote show url passed to ossResizeUrl
    // with 2560, then the cloud original only if there is no local original, and finally the item
    // uri.
    val lightModel = if (hasToneEdit && tonePreview != null) {
        tonePreview
    } else {
        lightItem.remoteShowUrl?.let { ossResizeUrl(it, 2560) }
            ?: cloudState?.originalUrl?.takeIf { localOriginalUri == null }
            ?: lightItem.uri
    }

    // 上滑切换的目标照片预览
    if (swipeTarget != null) {
        // The swipe preview uses ossResizeUrl with 1280, a smaller width than the main image's
        // 2560.
        AsyncImage(
            model = lightboxDecodeModel(context, swipeTarget.remoteShowUrl?.let { ossResizeUrl(it, 1280) } ?: swipeTarget.uri),
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // With a negative offset (swiping up), the target starts one screen below and
                    // follows the finger; otherwise it comes from above. Example: height 2000 and
                    // offset -500 give translationY 2000 - 500 = 1500.
                    val direction = if (swipeOffsetY < 0f) 1f else -1f
                    translationY = direction * screenHeightPx + swipeOffsetY
                    val progress = (kotlin.math.abs(swipeOffsetY) / screenHeightPx).coerceIn(0f, 1f)
                    // Scale grows from 0.94 to 1.0 with swipe progress. With the example above,
                    // progress is 0.25, so the scale is 0.955.
                    val nextScale = 0.94f + progress * 0.06f
                    scaleX = nextScale
                    scaleY = nextScale
                },
            contentScale = ContentScale.Fit,
        )
    }

    // 主 lightbox 图：上滑时缩放随位移衰减
    val scaleAdjust = 1f - (kotlin.math.abs(swipeOffsetY) / screenHeightPx).coerceIn(0f, 1f) * 0.06f
    AsyncImage(
        model = lightboxDecodeModel(context, lightModel),
        contentDescription = null,
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer {
                // scaleAdjust shrinks the image from 1.0 toward 0.94 as the swipe nears a full
                // screen. Example: offset -500 of 2000 gives 0.985; with a user scale of 2 the
                // result is 1.97.
                val effectiveScale = scale * scaleAdjust
                scaleX = effectiveScale
                scaleY = effectiveScale
                translationX = offsetX
                // The swipe offset is added on top of the pan, so the current photo moves with the
                // finger in step with the incoming one.
                translationY = offsetY + swipeOffsetY
            },
        contentScale = ContentScale.Fit,
        colorFilter = previewColorFilter,
    )

    // 按住看原图（无上滑切换时）
    if (showOriginalByHold && canShowOriginal && swipeTarget == null) {
        // The overlay has no color filter and no zoom or pan, so it shows the untouched original
        // at fit size. It is suppressed while a swipe target is shown.
        AsyncImage(
            model = lightboxDecodeModel(context, originalSource),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit,
        )
    }

    // 顶部计数
    Text(
        text = if (lightboxTotal > 0) "${lightboxIndex + 1} / $lightboxTotal" else "",
        modifier = Modifier
            .align(Alignment.TopCenter)
            .padding(top = 12.dp),
        color = Color.White,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
    )

    // 按住看原图按钮
    if (canShowOriginal) {
        // Bottom-center hold button. Its colors invert while it is held to show the current mode.
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 96.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(if (showOriginalByHold) Color.White.copy(alpha = 0.92f) else Color.Black.copy(alpha = 0.55f))
                .pointerInput(lightItem.id) {
                    // onPress sets the flag, tryAwaitRelease suspends until release or cancel, and
                    // then the flag is cleared. This way a cancelled gesture also restores the
                    // edited view. The pointerInput key restarts detection for each photo.
                    detectTapGestures(
                        onPress = {
                            showOriginalByHold = true
                            tryAwaitRelease()
                            showOriginalByHold = false
                        },
                    )
                }
                .padding(horizontal = 18.dp, vertical = 9.dp),
            contentAlignment = Alignment.Center,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Default.Layers,
                    contentDescription = null,
                    modifier = Modifier.size(13.dp),
                    tint = if (showOriginalByHold) Color.Black else Color.White,
                )
                Spacer(Modifier.width(5.dp))
                Text(
                    if (showOriginalByHold) "松开看效果" else "按住看原图",
                    color = if (showOriginalByHold) Color.Black else Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }

    // 左上角照片信息按钮
    Row(
        modifier = Modifier
            .align(Alignment.TopStart)
            .padding(8.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Color.Black.copy(alpha = 0.55f))
            .clickable { onShowPhotoInfoChange(!showPhotoInfo) }
            .padding(start = 8.dp, top = 6.dp, end = 12.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // White circular badge behind the info icon. The whole row toggles the panel through the
        // caller's callback.
        Box(
            modifier = Modifier
                .size(20.dp)
                .clip(CircleShape)
                .background(Color.White),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Default.Error,
                contentDescription = "照片信息",
                modifier = Modifier.size(14.dp),
                tint = Color(0xFF333333),
            )
        }
        Spacer(Modifier.width(6.dp))
        Text(
            lightItem.filename,
            color = Color.White,
            fontSize = 12.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }

    // 照片信息面板
    if (showPhotoInfo) {
        Column(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(start = 8.dp, top = 46.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Color(0xE61A1A1A))
                .padding(horizontal = 12.dp, vertical = 10.dp)
                .clickable(enabled = false) { },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The size and taken time go through formatFileSize and formatTakenTime before
            // display.
            PhotoInfoRow("文件名", lightItem.filename)
            Spacer(Modifier.height(6.dp))
            PhotoInfoRow("大小", formatFileSize(lightItem.size))
            Spacer(Modifier.height(6.dp))
            PhotoInfoRow("拍摄时间", formatTakenTime(lightItem.dateTaken))
            // The share-page and category rows appear only for items with a cloud state.
            if (cloudState != null) {
                PhotoInfoRow("分享页", getCloudStatusLabel(lightItem))
                // The category shows its name if there is one, otherwise the id as "分类 id", and
                // "未分类" when both are null.
                PhotoInfoRow(
                    "云端分类",
                    cloudState.categoryName ?: cloudState.categoryId?.let { "分类 $it" } ?: "未分类",
                )
            }
        }
    }
}

/**
 * Only String sources are wrapped in an ImageRequest sized to LIGHTBOX_DECODE_MAX_SIDE. A Bitmap,
 * a Uri or null is returned unchanged and handed to AsyncImage as-is.
 */
private fun lightboxDecodeModel(context: Context, source: Any?): Any? {
    return if (source is String) {
        ImageRequest.Builder(context)
            .data(source)
            .size(LIGHTBOX_DECODE_MAX_SIDE)
            .build()
    } else {
        source
    }
}

/**
 * The same number as the width the main image passes to ossResizeUrl.
 */
const val LIGHTBOX_DECODE_MAX_SIDE = 2560
