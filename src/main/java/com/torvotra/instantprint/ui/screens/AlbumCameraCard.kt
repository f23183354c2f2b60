/*
 * Draws a white card for live photo mode that shows the camera or FTP connection state, the
 * progress of the current upload and a row that opens the live settings. The caller passes in all
 * connection and upload state. The only local state is a pair of flags that briefly show a "done"
 * title after an upload run ends. Inside one column the card stacks four parts in a fixed order: a
 * header row, optional resume and retry banners, a thin divider, and the settings row. Taps are
 * passed back to the caller through the callbacks.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateIntAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.torvotra.instantprint.R
import com.torvotra.instantprint.data.camera.DiscoveredCamera
import com.torvotra.instantprint.data.camera.UsbConnectionMode
import com.torvotra.instantprint.ui.PhotoLiveUploadMode
import com.torvotra.instantprint.ui.theme.primary
import com.torvotra.instantprint.ui.theme.success
import com.torvotra.instantprint.ui.theme.textSecondary
import com.torvotra.instantprint.ui.theme.warning
import kotlinx.coroutines.delay

/**
 * A stateless view apart from the "done" flags, so every value must come from the caller on each
 * recomposition. The two banner callbacks are nullable, and passing null hides the matching banner
 * even when there are queued or failed photos to report. The numeric counters default to 0, which
 * hides any text that depends on a positive count.
 */
@Composable
fun AlbumCameraCard(
    cameraConnected: Boolean,
    ftpCameraConnected: Boolean,
    isScanning: Boolean,
    cameraDiscovered: List<DiscoveredCamera>,
    cameraConnecting: Boolean = false,
    cameraConnectElapsedSec: Int = 0,
    /** 连接中且会话已建立：显示「已连上」阶段 */
    cameraSessionUp: Boolean = false,
    cameraConnectHint: String? = null,
    compressLevel: String,
    uploadMode: PhotoLiveUploadMode,
    ftpCameraEnabled: Boolean,
    isUploading: Boolean = false,
    uploadCurrent: Int = 0,
    uploadTotal: Int = 0,
    uploadFailed: Int = 0,
    uploadSuccess: Int = 0,
    uploadActiveProgress: Int = 0,
    activeUploadUri: String? = null,
    activeUploadName: String? = null,
    activeUploadPhaseLabel: String? = null,
    /** 等待上传的照片数 */
    uploadQueueCount: Int = 0,
    /** 相册内照片数（未在上传时展示） */
    photoCount: Int = 0,
    onLiveSettings: () -> Unit,
    onRetryFailed: (() -> Unit)? = null,
    onResumeUpload: (() -> Unit)? = null,
    usbConnectionMode: UsbConnectionMode? = null,
) {
    Card(
        modifier  = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
        shape     = RoundedCornerShape(14.dp),
        colors    = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
        // 上传完成后保持 2.5s
        var showDone by remember { mutableStateOf(false) }
        // Remembers that an upload run was seen, so the "done" title appears only after a
        // true-to-false change of isUploading and not when the card first shows with isUploading
        // already false.
        var wasUploading by remember { mutableStateOf(false) }
        // The effect restarts whenever isUploading or uploadSuccess changes, which cancels any
        // pending delay. If uploadSuccess rises during the 2.5 s wait, wasUploading is still true,
        // so showDone is set again and the wait starts over from the new count.
        LaunchedEffect(isUploading, uploadSuccess) {
            if (isUploading) { wasUploading = true; showDone = false }
            else if (wasUploading && uploadSuccess > 0) {
                // This only runs when at least one photo succeeded. A run that ends with
                // uploadSuccess of 0 never shows the done title, and wasUploading stays true until
                // a later change sets it.
                showDone = true
                delay(2500)
                showDone = false
                wasUploading = false
            }
        }
        // Clamps the raw progress before animating it, so 140 shows as 100% and -5 as 0%. Each new
        // target eases over 200 ms instead of jumping.
        val cameraCardPercent by animateIntAsState(
            targetValue = uploadActiveProgress.coerceIn(0, 100),
            animationSpec = tween(200, easing = FastOutSlowInEasing),
            label = "cameraCardPercent",
        )

        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 14.dp, top = 11.dp, end = 14.dp, bottom = 11.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                // While uploading, the header thumbnail is the photo being sent, loaded
                // asynchronously from activeUploadUri on a grey background. Otherwise it shows the
                // fixed app image.
                if (isUploading) {
                    AsyncImage(
                        model          = activeUploadUri,
                        contentDescription = "正在上传的照片",
                        modifier       = Modifier
                            .size(36.dp)
                            .background(Color(0xFFF0F1F3)),
                        contentScale   = ContentScale.Crop,
                    )
                } else {
                    Image(
                        painter            = painterResource(R.drawable.kaola_app),
                        contentDescription = "考拉云传",
                        modifier           = Modifier.size(36.dp),
                        contentScale       = ContentScale.Crop,
                    )
                }

                Spacer(Modifier.width(10.dp))

                Column(modifier = Modifier.weight(1f)) {
                    // 文件名 — 超长省略
                    if (isUploading) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            val phaseText = activeUploadPhaseLabel
                            // Builds a title such as "phase · IMG_0012" from the label "phase" and
                            // the name "IMG_0012.jpg". A blank phase label drops the prefix, and
                            // if both values are null the title is empty.
                            val titleText = buildString {
                                if (!phaseText.isNullOrBlank()) append("$phaseText · ")
                                // substringBeforeLast strips only the last extension. A name with
                                // no dot is kept whole, and "a.b.jpg" becomes "a.b".
                                append(activeUploadName?.substringBeforeLast('.') ?: "")
                            }
                            Text(
                                text = titleText,
                                color      = Color.Black,
                                fontSize   = 15.sp,
                                fontWeight = FontWeight.SemiBold,
                                overflow   = TextOverflow.Ellipsis,
                                maxLines   = 1,
                                modifier   = Modifier.weight(1f),
                            )
                            Spacer(Modifier.width(8.dp))
                            // Shows the animated value rather than uploadActiveProgress, so the
                            // number moves smoothly with the 200 ms tween.
                            Text(
                                "$cameraCardPercent%",
                                color      = primary,
                                fontSize   = 15.sp,
                                fontWeight = FontWeight.Bold,
                                maxLines   = 1,
                            )
                        }
                    } else {
                        // When not uploading, the title reads "waiting to upload". During the 2.5
                        // s done window it switches to a success count in the success colour.
                        Text(
                            text       = if (showDone) "已显示 ${uploadSuccess} 张" else "等待上传",
                            color      = if (showDone) success else textSecondary,
                            fontSize   = 15.sp,
                            fontWeight = FontWeight.SemiBold,
                            overflow   = TextOverflow.Ellipsis,
                            maxLines   = 1,
                        )
                    }

                    // 副文字
                    val subtitle = when {
                        // A connect hint takes priority over upload progress, but only while
                        // connecting, not yet connected, and the hint is not blank.
                        cameraConnecting && !cameraConnected
                            && !cameraConnectHint.isNullOrBlank() -> cameraConnectHint
                        // Gives "done current/total", then adds the waiting count and the failure
                        // count only when each is above zero. For example, 3 of 10 done with 2
                        // queued and 1 failed reads "已完成 3/10 · 等待 2 · 1 失败".
                        isUploading -> buildString {
                            append("已完成 $uploadCurrent/$uploadTotal")
                            if (uploadQueueCount > 0)
                                append(" · 等待 $uploadQueueCount")
                            if (uploadFailed > 0)
                                append(" · $uploadFailed 失败")
                        }
                        // Used only when idle with no connect hint. A photoCount of 0 or below
                        // falls through to the "album empty" text.
                        photoCount > 0 -> "相册内共 $photoCount 张照片"
                        else -> "相册暂无照片"
                    }
                    Text(
                        text       = subtitle,
                        color      = when {
                            // The colour branches follow the same order as the subtitle branches,
                            // so the hint colour applies exactly when the hint text is shown.
                            // Failure red is used only when uploading with failures.
                            cameraConnecting && !cameraConnected
                                && !cameraConnectHint.isNullOrBlank() -> Color(0xFFB45309)
                            isUploading && uploadFailed > 0 -> Color(0xFFDC2626)
                            else -> textSecondary
                        },
                        fontSize   = 11.sp,
                        overflow   = TextOverflow.Ellipsis,
                        maxLines   = 1,
                    )
                }
            }

            // 相机/FTP 状态
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The small spinner appears only while connecting and not yet connected. This
                // matches the "connecting" status texts below, unless cameraConnected is already
                // true.
                if (cameraConnecting && !cameraConnected) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(11.dp),
                        color = warning,
                        strokeWidth = 1.6.dp,
                    )
                    Spacer(Modifier.width(5.dp))
                }
                // Branch order sets the priority: a USB camera connection wins over FTP, FTP wins
                // over any connecting state, and scanning is shown only when neither connected nor
                // connecting.
                val statusText = when {
                    // Names the first discovered camera through cameraDisplayName. An empty list
                    // falls back to the generic word "camera".
                    cameraConnected -> "已连接 · ${cameraDiscovered.firstOrNull()?.let { cameraDisplayName(it) } ?: "相机"}"
                    ftpCameraConnected -> "FTP 已连接"
                    // The session is up but connecting is still set, so the text reads "connected,
                    // starting" in the success colour while the warning spinner above is still
                    // shown.
                    cameraConnecting && cameraSessionUp -> "已连上 · 正在启动…"
                    // An elapsed time of 0 shows a plain "connecting..." text. For example, 7
                    // shows "正在连接 7s", so the counter appears only once at least one second has
                    // passed.
                    cameraConnecting -> if (cameraConnectElapsedSec > 0) "正在连接 ${cameraConnectElapsedSec}s" else "正在连接..."
                    isScanning -> "正在扫描..."
                    else -> "未连接"
                }
                // The colour choices mirror the statusText branches one for one. Both connected
                // states and the session-up stage use success, the other connecting and scanning
                // states use warning, and idle uses the secondary text colour.
                val statusColor = when {
                    cameraConnected || ftpCameraConnected -> success
                    cameraConnecting && cameraSessionUp -> success
                    cameraConnecting -> warning
                    isScanning -> warning
                    else -> textSecondary
                }
                Text(
                    text       = statusText,
                    color      = statusColor,
                    fontSize   = 13.sp,
                    overflow   = TextOverflow.Ellipsis,
                    maxLines   = 1,
                )
            }
        }

        // 待传续传提示
        if (!isUploading && uploadQueueCount > 0 && onResumeUpload != null) {
            // The resume banner shows only when idle, photos are still queued and a handler was
            // given. It comes before the retry banner, so both can stack when there are queued and
            // failed photos at once.
            Row(
                modifier   = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color(0xFFEFF6FF))
                    .clickable { onResumeUpload() }
                    .padding(horizontal = 10.dp, vertical = 7.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text       = "有 $uploadQueueCount 张照片等待上传，点此继续",
                    modifier   = Modifier.weight(1f),
                    color      = Color(0xFF1D4ED8),
                    fontSize   = 12.sp,
                    fontWeight = FontWeight.Medium,
                )
                Icon(
                    painterResource(R.drawable.workspace_keyboard_arrow_right),
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint     = Color(0xFF1D4ED8),
                )
            }
            Spacer(Modifier.height(6.dp))
        }

        // 失败重试提示
        if (!isUploading && uploadFailed > 0 && onRetryFailed != null) {
            // The retry banner is hidden while uploading even if uploadFailed is above zero.
            // During a run, failures appear only in the subtitle count.
            Row(
                modifier   = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color(0xFFFEF2F2))
                    .clickable { onRetryFailed() }
                    .padding(horizontal = 10.dp, vertical = 7.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text     = "有 $uploadFailed 张上传失败，点此全部重试",
                    modifier = Modifier.weight(1f),
                    color    = Color(0xFFB91C1C),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                )
                Icon(
                    painterResource(R.drawable.workspace_keyboard_arrow_right),
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint     = Color(0xFFB91C1C),
                )
            }
            Spacer(Modifier.height(6.dp))
        }

        // Separates the status area from the settings row. It is always drawn, whether or not
        // either banner is shown.
        HorizontalDivider(thickness = 0.5.dp, color = Color(0xFFF0F1F3))

        // 页内设置行
        val sourceLabel = when {
            // FTP wins whenever it is enabled, whatever the USB mode. Only MTP gets the
            // card-reader label, and a null or any other mode shows plain "USB".
            ftpCameraEnabled -> "FTP"
            usbConnectionMode == com.torvotra.instantprint.data.camera.UsbConnectionMode.MTP ->
                "USB 读卡"
            else -> "USB"
        }
        // The whole row is clickable, so a tap anywhere on the label, summary or arrow calls
        // onLiveSettings.
        Row(
            modifier          = Modifier
                .fillMaxWidth()
                .clickable { onLiveSettings() }
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("直播设置", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            // The summary joins the source, the upload mode's label and the compress level text
            // from compressLevelLabel. It is right-aligned and cut with an ellipsis to fit one
            // line.
            Text(
                text = "$sourceLabel · ${uploadMode.label} · ${compressLevelLabel(compressLevel)}",
                color    = textSecondary,
                fontSize = 11.sp,
                textAlign = TextAlign.End,
                modifier = Modifier.weight(1f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Icon(
                painter = painterResource(R.drawable.workspace_keyboard_arrow_right),
                contentDescription  = null,
                modifier = Modifier.size(16.dp),
                tint     = textSecondary,
            )
        }
        }
    }
}
