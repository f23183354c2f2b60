package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvotra.instantprint.ui.PhotoLiveViewModel
import com.torvotra.instantprint.ui.UploadPhase
import com.torvotra.instantprint.ui.components.AlertDialog

@Composable
private fun AlbumWorkspaceSettingsButton(model: PhotoLiveViewModel) {
    TextButton(
        onClick = model::openAlbumWorkspaceQuickSettings,
    ) {
        Text(
            text = "设置",
            color = Color(0xFF38BDF8),
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
private fun UploadStatusHelpDialog(onDismiss: () -> Unit) {
    AlertDialog(
        onDismiss = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(
                    text = "知道了",
                    color = Color(0xFF38BDF8),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        },
        title = {
            Text(text = "上传状态说明")
        },
        text = {
            // One line per phase that shows a label on the tile
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Lines follow the declaration order of UploadPhase.entries. Null-label phases are
                // skipped, so the dialog lists exactly the labels a tile can show.
                UploadPhase.entries.forEach { phase ->
                    uploadPhaseLabel(phase)?.let { label ->
                        Text(text = label, fontSize = 13.sp)
                    }
                }
            }
        },
    )
}

@Composable
fun BoxScope.UploadSessionPill(
    text: String,
    onClick: () -> Unit,
    bottomPaddingDp: Int = 66,
    onLongPress: (() -> Unit)? = null,
) {
    // Order matters here. The bottom offset comes before clip and background, so that gap is
    // neither drawn nor clickable. The inner padding comes after combinedClickable, so taps on the
    // padding still count. RoundedCornerShape(50) is 50 percent, which gives fully round ends.
    Row(
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .padding(bottom = bottomPaddingDp.dp)
            .clip(RoundedCornerShape(50))
            .background(Color(0xE6111827))
            .combinedClickable(
                onLongClick = onLongPress,
                onClick = onClick,
            )
            .padding(horizontal = 14.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // One line keeps the pill's height fixed. Extra text is cut instead of wrapping.
        Text(
            text = text,
            color = Color.White,
            fontSize = 11.sp,
            maxLines = 1,
        )
    }
}

@Composable
private fun UploadGuideBubble(
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xF2F3F4F6))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "三个动作就够",
            color = Color(0xFF111827),
            fontSize = 13.sp,
        )
        Spacer(Modifier.height(6.dp))
        GuideLine("点照片下方的「上传」= 传这一张；点照片本身 = 看大图")
        GuideLine("上传中方格会被蓝色水位填满，水位就是这张的进度")
        GuideLine("底部胶囊：单击看上传状态，长按停止本轮")
        Spacer(Modifier.height(4.dp))
        // The clip comes before clickable so the ripple follows the rounded corners. The padding
        // comes after it, which enlarges the touch target.
        Text(
            text = "知道了",
            modifier = Modifier
                .align(Alignment.End)
                .clip(RoundedCornerShape(6.dp))
                .clickable(onClick = onDismiss)
                .padding(horizontal = 10.dp, vertical = 6.dp),
            color = Color(0xFF2563EB),
            fontSize = 12.sp,
        )
    }
}

/**
 * Returns null for CACHED and DISPLAYED, so those phases show no label. The `when` has no else
 * branch, so a new UploadPhase entry will not compile until it is mapped here.
 */
fun uploadPhaseLabel(phase: UploadPhase): String? =
    when (phase) {
        UploadPhase.CACHED -> null
        UploadPhase.QUEUED -> "排队中"
        UploadPhase.COMPRESSING -> "压缩中"
        UploadPhase.CHECKING -> "查重中"
        UploadPhase.UPLOADING -> "上传中"
        UploadPhase.CONFIRMING -> "服务器确认中"
        UploadPhase.AWAITING_CONFIRMATION -> "待服务器确认"
        UploadPhase.SERVER_PROCESSING -> "云端处理中"
        UploadPhase.DISPLAYED -> null
        UploadPhase.FAILED -> "失败"
    }
