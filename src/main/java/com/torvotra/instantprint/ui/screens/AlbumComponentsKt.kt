/*
 * Compose helpers for an album screen that show selection and failure counts, offer hide and
 * re-show buttons for share-page visibility, render upload repair options, and show an upload
 * session statistics dialog. The visibility buttons hand their id list to applyVisibility, which
 * first clears three caller-owned MutableState flags so the visibility menu, print panel and
 * uploaded confirmation all collapse, then asks the view model to change visibility for the
 * matching items. The statistics dialog reads only from an UploadSessionReport and formats
 * durations, speed and size through the formatReport helpers.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import com.torvotra.instantprint.ui.PhotoLiveViewModel
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvotra.instantprint.ui.UploadFailureKind
import com.torvotra.instantprint.ui.UploadSessionReport
import com.torvotra.instantprint.ui.components.AlertDialog

@Composable
private fun SelectedCountText(selectedIds: List<Long>) {
    // The count is the list size, so any repeated id in selectedIds is counted once per
    // occurrence.
    Text("已选 ${selectedIds.size} 张。隐藏和恢复显示只改变照片在分享页的可见性。")
}

/**
 * Writing the state's value makes every composable that reads it recompose, which is how the panel
 * opens or closes.
 */
private fun setPanelState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Does the same work as setPanelState; applyVisibility uses both on different flags.
 */
private fun setFlagState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/** Offers hiding the visible part of the selection and showing the hidden part again. */
@Composable
private fun AlbumVisibilityButtons(
    viewModel: PhotoLiveViewModel,
    visibleIds: List<Long>,
    hiddenIds: List<Long>,
    showVisibilityMenu: MutableState<Boolean>,
    showPrintPanel: MutableState<Boolean>,
    showUploadedConfirm: MutableState<Boolean>
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.End
    ) {
        // The hide button appears only when part of the selection is currently visible, and it
        // passes hide = true for exactly those ids.
        if (visibleIds.isNotEmpty()) {
            TextButton(onClick = { applyVisibility(viewModel, showVisibilityMenu, showPrintPanel, showUploadedConfirm, visibleIds, true) }) {
                Text("隐藏 ${visibleIds.size} 张")
            }
        }
        // The restore button passes hide = false and only the hidden ids, so one selection can
        // offer both actions at once.
        if (hiddenIds.isNotEmpty()) {
            TextButton(onClick = { applyVisibility(viewModel, showVisibilityMenu, showPrintPanel, showUploadedConfirm, hiddenIds, false) }) {
                Text("恢复显示 ${hiddenIds.size} 张")
            }
        }
    }
}

@Composable
private fun ClosePanelButton(showPrintPanel: MutableState<Boolean>) {
    TextButton(onClick = { setPanelState(showPrintPanel, false) }) {
        Text("关闭")
    }
}

/**
 * Clears any boolean flag it is given, typically to close a dialog from a button callback.
 */
private fun closeFlagAction(state: MutableState<Boolean>) {
    setFlagState(state, false)
}

@Composable
private fun UploadFailedText(failedPhotos: List<*>) {
    Text("上传失败（${failedPhotos.size}）")
}

/**
 * The reset is requested before onDismiss runs, so the dialog closes only after
 * resetUnfinishedUploads has returned.
 */
internal fun resetUnfinishedAndDismiss(model: PhotoLiveViewModel, albumId: Int, onDismiss: () -> Unit) {
    model.resetUnfinishedUploads(albumId)
    onDismiss()
}

/** 上传修复弹窗的按钮 */
@Composable
internal fun uploadRepairDialogButton(onClick: () -> Unit): Unit {
    // The label is always "取消", whatever onClick does.
    TextButton(onClick = onClick) {
        Text(text = "取消")
    }
}

/** 修复动作选项 */
@Composable
internal fun UploadRepairOption(title: String, desc: String, onClick: () -> Unit): Unit {
    // Both the button and the inner column fill the width, so the start-aligned title and
    // description sit at the left edge instead of being centered inside the button.
    TextButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.Start) {
            Text(text = title, color = Color(0xFF111827), fontSize = 13.sp)
            Text(text = desc, color = Color(0xFF6B7280), fontSize = 11.sp,
                modifier = Modifier.padding(top = 2.dp))
        }
    }
}

/** 会话统计面板：总览 + 阶段耗时占比 + 计数 + 失败原因 */
@Composable
internal fun UploadSessionReportDialog(report: UploadSessionReport, failureKindLabel: (UploadFailureKind) -> String, onDismiss: () -> Unit): Unit {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(text = "关闭")
            }
        },
        title = { Text(text = "上传统计") },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 420.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // 总览行
                Text(
                    text = "共 ${report.photoCount} 张 · 总耗时 ${formatReportDuration(report.totalMs)}",
                    color = Color(0xFF111827), fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                )
                // Secondary line in smaller grey text, giving per-photo average time and average
                // throughput.
                Text(
                    text = "平均每张 ${formatReportDuration(report.avgPerPhotoMs)} · 平均速度 ${formatReportSpeed(report.avgBytesPerSec)}",
                    color = Color(0xFF6B7280), fontSize = 11.sp,
                    modifier = Modifier.padding(top = 3.dp),
                )
                Spacer(Modifier.height(8.dp))
                // 阶段耗时
                val totalPhaseMs = report.compressMs + report.checkMs + report.uploadMs + report.confirmMs
                Text("阶段耗时占比", color = Color(0xFF111827), fontSize = 12.sp)
                // Each phase row gets its own duration together with the shared total, so the rows
                // are directly comparable.
                UploadReportRow("压缩", report.compressMs, totalPhaseMs)
                UploadReportRow("查重", report.checkMs, totalPhaseMs)
                UploadReportRow("直传", report.uploadMs, totalPhaseMs)
                UploadReportRow("确认", report.confirmMs, totalPhaseMs)
                // 计数
                Spacer(Modifier.height(8.dp))
                // Skipped counts photos that the duplicate check did not upload. They are listed
                // separately from successes and failures.
                Text("成功 ${report.success} · 查重跳过 ${report.skipped} · 失败 ${report.failed}",
                    color = Color(0xFF111827), fontSize = 12.sp)
                Text("上传流量 ${formatReportSize(report.uploadedBytes)}",
                    color = Color(0xFF6B7280), fontSize = 11.sp,
                    modifier = Modifier.padding(top = 2.dp))
                // 失败原因，按次数从多到少
                if (report.failureKinds.isNotEmpty()) {
                    // The failure-reason section is added only when at least one failure kind was
                    // recorded.
                    Spacer(Modifier.height(8.dp))
                    Text("失败原因", color = Color(0xFF111827), fontSize = 12.sp)
                    // Sorted by count, highest first. For example, {A=1, B=3} lists B with 3 and
                    // then A with 1. sortedByDescending is stable, so tied counts keep the map's
                    // iteration order.
                    for ((kind, count) in report.failureKinds.entries.sortedByDescending { it.value }) {
                        Text("· ${failureKindLabel(kind)} $count 张", color = Color(0xFFB91C1C), fontSize = 11.sp,
                            modifier = Modifier.padding(top = 2.dp))
                    }
                }
            }
        },
    )
}

/** 按云端照片 id 设置分享页可见性，并收起相关面板。 */
private fun applyVisibility(
    viewModel: PhotoLiveViewModel,
    showVisibilityMenu: MutableState<Boolean>,
    showPrintPanel: MutableState<Boolean>,
    showUploadedConfirm: MutableState<Boolean>,
    remoteIds: List<Long>,
    hide: Boolean,
) {
    // All three panels are closed before the visibility request, so the UI collapses whatever
    // setShareVisibility later does.
    setPanelState(showVisibilityMenu, false)
    setFlagState(showPrintPanel, false)
    setFlagState(showUploadedConfirm, false)
    // Items whose remotePhotoId is not in remoteIds are dropped. If nothing matches,
    // setShareVisibility still runs, with an empty list. Because remoteIds is a List, each
    // membership test is a linear scan.
    viewModel.setShareVisibility(viewModel.items.value.filter { it.remotePhotoId in remoteIds }, hide)
}
