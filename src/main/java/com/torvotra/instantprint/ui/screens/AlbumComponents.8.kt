package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvotra.instantprint.ui.PhotoLiveViewModel
import com.torvotra.instantprint.ui.UploadFailureKind
import com.torvotra.instantprint.ui.components.AlertDialog

@Composable
private fun GuideLine(text: String) {
    Text(
        text,
        color = Color(0xFF4B5563),
        fontSize = 12.sp,
        modifier = Modifier.padding(vertical = 2.dp)
    )
}

/** 上传状态帮助单行 */
@Composable
fun UploadStatusHelpRow(title: String, desc: String) {
    Column(Modifier.padding(vertical = 6.dp)) {
        Text(title, color = Color(0xFF111827), fontSize = 13.sp)
        Text(
            desc,
            color = Color(0xFF6B7280),
            fontSize = 11.sp,
            modifier = Modifier.padding(top = 2.dp)
        )
    }
}

/**
 * The when has no else, so every UploadFailureKind must be listed; adding a kind fails to compile
 * until it is mapped here. Several kinds share one group label, so the UI shows groups, not
 * individual kinds.
 */
fun failureGroupLabel(kind: UploadFailureKind): String = when (kind) {
    UploadFailureKind.QUOTA, UploadFailureKind.ALBUM_FULL, UploadFailureKind.CATEGORY_FULL -> "空间不足"
    UploadFailureKind.NETWORK, UploadFailureKind.SERVER, UploadFailureKind.DUPLICATE_CHECK, UploadFailureKind.UNKNOWN -> "同步失败"
    UploadFailureKind.REALNAME -> "账号问题"
    UploadFailureKind.FILE_CORRUPTED -> "读取失败"
    UploadFailureKind.CANCELLED -> "已取消"
    UploadFailureKind.NONE -> "其他"
}

/**
 * Matched against the exact strings returned by failureGroupLabel. If a label's wording changes
 * without updating this, that group silently falls through to the generic "查看失败原因" action. "其他"
 * (from NONE) has no entry and always takes the else branch.
 */
private fun failureGroupAction(group: String): String = when (group) {
    "空间不足" -> "清理空间 / 升级 / 换分类"
    "同步失败" -> "可直接重试"
    "账号问题" -> "先完成实名或开通权限"
    "读取失败" -> "重新导入或删除坏片"
    "已取消" -> "需要时手动重传"
    else -> "查看失败原因"
}

/**
 * 上传修复弹窗：从轻到重三档
 * - 1 重新对账（推荐，最安全）
 * - 2 清理上传缓存
 * - 3 重置未完成项
 */
@Composable
private fun UploadRepairDialog(
    albumId: Int,
    model: PhotoLiveViewModel,
    onDismiss: () -> Unit
) {
    // The text column is capped at 420dp and scrolls, so all three options and the closing tip
    // stay reachable on short screens. Options 1 and 2 close the dialog right after calling the
    // model.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { repairDialogConfirm(onDismiss) },
        title = repairDialogTitle,
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 420.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                Text(
                    "如果照片卡在上传中、状态未知，或云端已上传但本地显示失败，按从轻到重选择：",
                    color = Color(0xFF6B7280),
                    fontSize = 11.sp,
                    modifier = Modifier.padding(bottom = 6.dp)
                )
                // 档 1：重新对账（推荐、最安全）
                UploadRepairOption(
                    title = "1. 重新对账（推荐）",
                    desc = "只把本地状态和云端对齐，不删照片、不清缓存。",
                    onClick = {
                        model.repairByReconcile(albumId)
                        onDismiss()
                    }
                )
                // 档 2：清理上传缓存
                UploadRepairOption(
                    title = "2. 清理上传缓存",
                    desc = "清掉断点/重试计数/分片状态，保留照片文件和当前列表。",
                    onClick = {
                        model.clearUploadCache(albumId)
                        onDismiss()
                    }
                )
                // 档 3：重置未完成项
                UploadRepairOption(
                    title = "3. 重置未完成项",
                    desc = "把失败/排队/中断项恢复为待上传，并清上传缓存；已成功照片不变。",
                    onClick = { resetUnfinishedItems(model, albumId, onDismiss) }
                )
                // Kept below the options so it is read next to option 3, the only one that resets
                // items.
                Text(
                    "提示：重置前请先停止当前上传；已上传成功的照片不会被删除。",
                    color = Color(0xFF9CA3AF),
                    fontSize = 10.sp,
                    modifier = Modifier.padding(top = 6.dp)
                )
            }
        }
    )
}
