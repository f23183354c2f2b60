package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvotra.instantprint.ui.PhotoLiveItem
import com.torvotra.instantprint.ui.PhotoLiveViewModel

// Body of the album workspace's failed-photo section, with its summary lines, actions and per-item rows.
// Members used here but declared elsewhere in this file:
// fun albumCountEntryLabel(it: Map.Entry<*, *>): CharSequence
// fun albumNameLabel(it: String): CharSequence
// fun onDismissClicked(state: MutableState<*>): Unit
// fun onRetryAllClicked(state: MutableState<*>): Unit
// fun onItemRetryClicked(model: PhotoLiveViewModel, item: PhotoLiveItem, state: MutableState<*>): Unit
// fun failureGroupLabel(kind: UploadFailureKind): String
// val albumFailedWorkspaceDismissLabel, albumFailedWorkspaceRetryAllLabel, albumFailedWorkspaceRetryItemLabel: String
@Composable
internal fun AlbumWorkspaceBody(
    failedItems: List<PhotoLiveItem>,
    model: PhotoLiveViewModel,
    dismissed: MutableState<Boolean>,
    retryingAll: MutableState<Boolean>,
    retryingItemId: MutableState<String?>,
) {
    // The height is capped at 360dp and the content scrolls inside it. Every row is still
    // composed, since this is a plain Column.
    Column(
        modifier = Modifier
            .heightIn(max = 360.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        if (failedItems.isEmpty()) {
            Text(
                "当前没有失败照片",
                fontSize = 13.sp,
            )
        } else {
            // Corrupted items are left out even when flagged retryable. This must match the
            // per-item retry button condition below, so the count equals the number of retry
            // buttons shown.
            val retryableCount = failedItems.count { it.retryable && !it.isCorrupted }
            Text(
                "可重试 $retryableCount 张；额度/实名/相册满/坏片需先处理",
                fontSize = 11.sp,
                color = Color(0xFF6B7280),
            )
            // eachCount keeps first-seen label order. For example, three failures labelled A, A
            // and B give {A=2, B=1}, so the count line and the label line below list groups in the
            // same order.
            val countsByLabel = failedItems.groupingBy { failureGroupLabel(it.failureKind) }.eachCount()
            Text(
                countsByLabel.entries.joinToString(" · ") { albumCountEntryLabel(it) },
                fontSize = 11.sp,
                color = Color(0xFF374151),
                modifier = Modifier.padding(top = 4.dp),
            )
            Text(
                countsByLabel.keys.joinToString("；") { albumNameLabel(it) },
                fontSize = 10.sp,
                color = Color(0xFF6B7280),
                modifier = Modifier.padding(top = 2.dp),
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
            ) {
                TextButton(onClick = { onDismissClicked(dismissed) }) {
                    Text(albumFailedWorkspaceDismissLabel)
                }
                TextButton(onClick = { onRetryAllClicked(retryingAll) }) {
                    Text(albumFailedWorkspaceRetryAllLabel)
                }
            }
        }
        // This loop sits outside the else branch, so an empty list draws only the empty-state
        // text, and the summary and buttons appear only when there is at least one failure.
        for (item in failedItems) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 6.dp),
            ) {
                Text(item.filename, fontSize = 12.sp, maxLines = 2)
                // A null failReason shows a fixed placeholder instead of an empty line.
                Text(
                    item.failReason ?: "未知原因",
                    fontSize = 11.sp,
                    color = Color(0xFFB91C1C),
                    modifier = Modifier.padding(top = 2.dp),
                )
                Text(
                    buildString {
                        append(failureGroupLabel(item.failureKind))
                        append(" · ")
                        append(model.failureKindLabel(item.failureKind))
                        // A retryCount of zero adds no suffix.
                        if (item.retryCount > 0) append(" · 已失败 ${item.retryCount} 次")
                        if (!item.retryable) append(" · 需先处理")
                    },
                    fontSize = 10.sp,
                    color = Color(0xFF9CA3AF),
                    modifier = Modifier.padding(top = 2.dp),
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                ) {
                    // Same condition as retryableCount above; change both together.
                    if (item.retryable && !item.isCorrupted) {
                        TextButton(onClick = { onItemRetryClicked(model, item, retryingItemId) }) {
                            Text(albumFailedWorkspaceRetryItemLabel)
                        }
                    }
                }
            }
        }
    }
}
