/*
 * Shows a modal dialog where the user picks how to read photos from a connected camera (read mode,
 * scan range and, when the card has several slots, which slot), then passes that choice to
 * viewModel.handleCameraReadChoice. Starting values come from LocalStorage, with the slot taken
 * from the album of the active photo pool when there is one and from the global setting otherwise.
 * Pressing the confirm button sets busy, which disables every control and blocks closing, while
 * the onStatus and onDone callbacks update the status line and switch the dialog into a finished
 * state whose button only closes it. Two private RowScope helpers draw the radio-style mode
 * options and the pill-shaped range and slot options, each given weight 1 so the options split
 * their row evenly.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Surface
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.torvotra.instantprint.data.cache.PhotoPool
import com.torvotra.instantprint.data.local.LocalStorage
import com.torvotra.instantprint.ui.DialogMessageHost
import com.torvotra.instantprint.ui.MainViewModel
import com.torvotra.instantprint.ui.handleCameraReadChoice
import com.torvotra.instantprint.ui.theme.primary
import com.torvotra.instantprint.ui.theme.success
import com.torvotra.instantprint.ui.theme.textPrimary
import com.torvotra.instantprint.ui.theme.textSecondary

/**
 * 询问是否读取相机照片的弹窗。
 *
 * @param manualOpen true 表示手动入口：标题与提示文案不同、不显示「不再询问」，读取范围默认「最近50」。
 * @param slotOptions 可选的读取卡槽名称；至少两个卡槽时出现「读取卡槽」选择。
 */
@Composable
fun CameraReadPromptDialog(
    viewModel: MainViewModel,
    unreadCount: Int,
    slotOptions: List<String> = emptyList(),
    onDismiss: () -> Unit,
    manualOpen: Boolean = false,
    // mtpOnly：读取方式不提供「只读星标」，记住的 star 方式改为 auto
    mtpOnly: Boolean = false,
) {
    // The context is used only to build LocalStorage instances for the starting values below.
    val context = LocalContext.current
    // 当前集市对应的相册 id（可能为空）
    val poolAlbumId = PhotoPool.albumIdOf(viewModel.activePoolKey.value)
    // The mode is remembered with no key, so storage is read once when the dialog first composes.
    // Without the star-to-auto mapping under mtpOnly, no visible radio button would be selected,
    // because the star option is not drawn.
    var readMode by remember {
        mutableStateOf(
            LocalStorage(context).getCameraReadMode().let { if (mtpOnly && it == "star") "auto" else it }
        )
    }
    // 有相册时读该相册记住的卡槽，否则读全局卡槽；相册变化时重新读取
    var slot by remember(poolAlbumId) {
        // Storage is created inside the keyed remember, so it is read again only when poolAlbumId
        // changes, not on every recomposition.
        val storage = LocalStorage(context)
        mutableStateOf(
            if (poolAlbumId != null) storage.getAlbumCameraReadSlot(poolAlbumId) else storage.getCameraReadSlot()
        )
    }
    // With zero or one slot option the slot row is hidden and slot 0 is sent, whatever slot value
    // was loaded.
    val multiSlot = slotOptions.size >= 2
    // 不再询问
    var dontAskAgain by remember { mutableStateOf(false) }
    // While busy is true, every option, the checkbox, the close button, the scrim tap and the
    // system dismiss are all ignored, so a read in progress cannot be interrupted from this
    // dialog.
    var busy by remember { mutableStateOf(false) }
    // An empty status hides the status line entirely; it is filled first by the button and then by
    // onStatus and onDone.
    var status by remember { mutableStateOf("") }
    // 读取完成后切换为结果态：显示「完成」按钮代替「确定」，点击关闭
    var finished by remember { mutableStateOf(false) }
    // 读取范围：手动入口默认"最近50"，自动弹窗默认记住的值
    var scanCount by remember { mutableStateOf(if (manualOpen) 50 else LocalStorage(context).getCameraScanCount()) }

    // usePlatformDefaultWidth = false lets the inner Box fill the whole window and draw its own
    // dimmed scrim, and the card is sized by fillMaxWidth(0.88f) instead of the platform dialog
    // width.
    Dialog(
        onDismissRequest = { if (!busy) onDismiss() },
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // Tapping the dim area outside the card closes the dialog, but only when no read is
        // running.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.45f))
                .clickable(enabled = !busy) { onDismiss() },
            contentAlignment = Alignment.Center
        ) {
            // The empty clickable with no indication consumes taps on the card, so they do not
            // fall through to the scrim's close handler and shows no ripple.
            Surface(
                modifier = Modifier
                    .fillMaxWidth(0.88f)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null
                    ) { },
                shape = RoundedCornerShape(18.dp),
                color = Color.White
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp, vertical = 16.dp)
                ) {
                    // The title spans the full width and is centered, and the close button is
                    // overlaid at the end, so the title stays centered despite the icon.
                    Box(modifier = Modifier.fillMaxWidth()) {
                        Text(
                            text = if (manualOpen) "读取相机照片" else "连接成功",
                            modifier = Modifier.fillMaxWidth().align(Alignment.Center),
                            color = textPrimary,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center
                        )
                        // The close button follows the same busy rule as onDismissRequest.
                        IconButton(
                            onClick = { if (!busy) onDismiss() },
                            modifier = Modifier.align(Alignment.CenterEnd)
                        ) {
                            Icon(
                                imageVector = Icons.Default.Close,
                                contentDescription = "关闭",
                                tint = textSecondary
                            )
                        }
                    }
                    Spacer(modifier = Modifier.height(6.dp))
                    // In the manual entry a count of zero or less shows the no-photos text; the
                    // automatic prompt always shows the count, even 0.
                    Text(
                        text = if (manualOpen) {
                            if (unreadCount > 0) "卡内共 ${unreadCount} 张照片可读取" else "卡内没有可读取的照片"
                        } else {
                            "检测到 ${unreadCount} 张照片未读取"
                        },
                        modifier = Modifier.padding(bottom = 14.dp),
                        color = textPrimary,
                        fontSize = 15.sp
                    )

                    // Once finished, all choice sections are hidden, leaving only the header,
                    // status line and the button, which now reads as a close action.
                    if (!finished) {
                        Text(
                            text = "读取方式",
                            modifier = Modifier.padding(bottom = 8.dp),
                            color = textSecondary,
                            fontSize = 14.sp
                        )
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Each option writes its own mode string into readMode; the strings
                            // "auto", "manual" and "star" are what reach handleCameraReadChoice.
                            ReadModeOption(
                                label = "自动读取",
                                mode = "auto",
                                current = readMode,
                                enabled = !busy
                            ) { readMode = it }
                            ReadModeOption(
                                label = "手动读取",
                                mode = "manual",
                                current = readMode,
                                enabled = !busy
                            ) { readMode = it }
                            // mtpOnly 会话不提供「只读星标」
                            if (!mtpOnly) {
                                // When the star option is absent, the row holds two weighted
                                // options, so each takes half the width.
                                ReadModeOption(
                                    label = "只读星标",
                                    mode = "star",
                                    current = readMode,
                                    enabled = !busy
                                ) { readMode = it }
                            }
                        }

                        // 手动读取方式不显示读取范围与卡槽
                        if (readMode != "manual") {
                            // The range section, and the slot section nested in it, appear only
                            // for the auto and star modes, yet scanCount and the slot are still
                            // passed to the view model in manual mode.
                            Spacer(modifier = Modifier.height(14.dp))
                            Text(
                                text = "读取范围",
                                modifier = Modifier.padding(bottom = 8.dp),
                                color = textSecondary,
                                fontSize = 14.sp
                            )
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                // Positive values are recent-photo counts, -1 is paired with the
                                // today label and 0 with the all-unread label, and the chosen
                                // number is passed unchanged as scanCount. A stored scanCount
                                // outside this list leaves no pill highlighted until the user taps
                                // one.
                                listOf(
                                    50 to "最近50",
                                    100 to "最近100",
                                    200 to "最近200",
                                    -1 to "今天",
                                    0 to "全部未读"
                                ).forEach { (count, label) ->
                                    ScanScopeOption(label, count, scanCount, !busy) { scanCount = it }
                                }
                            }

                            // Slot values are 1-based to match the mapping below, so 0 can mean
                            // all cards.
                            if (multiSlot) {
                                Spacer(modifier = Modifier.height(14.dp))
                                Text(
                                    text = "读取卡槽",
                                    modifier = Modifier.padding(bottom = 8.dp),
                                    color = textSecondary,
                                    fontSize = 14.sp
                                )
                                // For example, slotOptions of two names gives values 0, 1 and 2,
                                // and a remembered slot of 3 is reset to 0 during composition
                                // before the pills are drawn.
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                                    verticalAlignment = Alignment.Top
                                ) {
                                    // 旧选中值超出当前卡槽数 → 落回「全部卡」
                                    if (slot > slotOptions.size) slot = 0
                                    // value 约定：0=全部卡，1..N=第N卡槽
                                    (listOf(0 to "全部卡") + slotOptions.mapIndexed { i, name -> (i + 1) to name })
                                        .forEach { (value, label) ->
                                            ScanScopeOption(label, value, slot, !busy) { slot = it }
                                        }
                                }
                            }
                        }
                        // This spacer separates the choice sections from the status line and
                        // button.
                        Spacer(modifier = Modifier.height(16.dp))
                    }

                    // The success color is used only when the text starts with the same prefix
                    // that onDone writes, so progress texts from onStatus stay grey.
                    if (status.isNotEmpty()) {
                        Text(
                            text = status,
                            modifier = Modifier.padding(bottom = 10.dp),
                            color = if (status.startsWith("已完成")) success else textSecondary,
                            fontSize = 12.sp
                        )
                    }
                    // The indeterminate bar shows for exactly as long as busy is set, from the
                    // button press until onDone runs.
                    if (busy) {
                        LinearProgressIndicator(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(bottom = 12.dp),
                            color = primary,
                            trackColor = primary.copy(alpha = 0.15f)
                        )
                    }

                    // The same button both starts the read and, after onDone, closes the dialog.
                    Button(
                        onClick = {
                            if (finished) {
                                // In the finished state the button only closes the dialog; it
                                // never starts a second read.
                                onDismiss()
                            } else {
                                // Busy is set before the call, so every control is disabled at
                                // once, even if the view model reports back only later.
                                busy = true
                                status = "正在准备..."
                                // The value is 0 for single-slot cameras even if a per-album slot
                                // was stored.
                                val sv = if (multiSlot) slot else 0
                                // The status, busy and finished state are changed only through
                                // these callbacks. If onDone is never called, busy stays true and
                                // the dialog cannot be closed from its own controls.
                                viewModel.handleCameraReadChoice(
                                    mode = readMode,
                                    dontAskAgain = dontAskAgain,
                                    onStatus = { status = it },
                                    onDone = { success, failed ->
                                        busy = false
                                        finished = true
                                        // failed 为负时不更新状态行；「手动读取」直接关闭弹窗
                                        if (failed >= 0) {
                                            if (readMode == "manual") {
                                                onDismiss()
                                            } else if (success > 0 || failed > 0) {
                                                // For example, success 3 and failed 1 produce
                                                // "已完成：成功 3 张，失败 1 张", and success 5 with failed 0
                                                // drops the failure part. When both are 0 the last
                                                // onStatus text stays visible.
                                                status = "已完成：成功 ${success} 张" +
                                                    if (failed > 0) "，失败 ${failed} 张" else ""
                                            }
                                        }
                                    },
                                    scanCount = scanCount,
                                    slot = sv,
                                    hasMultipleSlots = multiSlot,
                                    keepPrompt = manualOpen
                                )
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(46.dp),
                        enabled = !busy,
                        shape = RoundedCornerShape(24.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = primary)
                    ) {
                        // The label switches to the done text once onDone has set finished.
                        Text(
                            text = if (finished) "完成" else "确定",
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }

                    // 手动入口不显示「不再询问」
                    if (!finished && !manualOpen) {
                        // The whole row toggles the flag, so tapping the label works as well as
                        // tapping the box, and it is locked while busy.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 8.dp)
                                .clickable(enabled = !busy) {
                                    dontAskAgain = !dontAskAgain
                                },
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The checkbox sets the value it is given, while the row click flips
                            // the current value; both end in the same state.
                            Checkbox(
                                checked = dontAskAgain,
                                onCheckedChange = { dontAskAgain = it },
                                enabled = !busy,
                                colors = CheckboxDefaults.colors(checkedColor = primary)
                            )
                            Text(
                                text = "不再询问（可在设置中修改）",
                                color = textSecondary,
                                fontSize = 13.sp
                            )
                        }
                    }
                }
            }
        }
        // The message host is composed inside the dialog's own window, next to the scrim Box
        // rather than within the card.
        DialogMessageHost()
    }
}

/**
 * Draws one read-mode choice that takes an equal share of its Row through weight(1f). It is
 * selected when current equals mode. Both the whole row and the radio button call onSelect with
 * this mode, and the radio's onClick checks enabled again, so a disabled option never changes the
 * selection.
 */
@Composable
private fun RowScope.ReadModeOption(
    label: String,
    mode: String,
    current: String,
    enabled: Boolean,
    onSelect: (String) -> Unit
) {
    val selected = current == mode
    Row(
        modifier = Modifier
            .weight(1f)
            .clip(RoundedCornerShape(8.dp))
            .clickable(enabled = enabled) { onSelect(mode) }
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        RadioButton(
            selected = selected,
            onClick = { if (enabled) onSelect(mode) },
            enabled = enabled,
            colors = RadioButtonDefaults.colors(selectedColor = primary)
        )
        Text(label, color = if (selected) textPrimary else textSecondary, fontSize = 13.sp)
    }
}

/**
 * Draws one pill used for both the scan range and slot choices, selected when current equals
 * value. RoundedCornerShape(50) rounds the corners to half the height, giving a pill shape. A
 * selected pill is filled with primary and shows white semibold text, and an unselected one shows
 * a faint grey fill with secondary text. The click is disabled while busy.
 */
@Composable
private fun RowScope.ScanScopeOption(
    label: String,
    value: Int,
    current: Int,
    enabled: Boolean,
    onSelect: (Int) -> Unit
) {
    val selected = current == value
    Box(
        modifier = Modifier
            .weight(1f)
            .clip(RoundedCornerShape(50))
            .background(if (selected) primary else textSecondary.copy(alpha = 0.12f))
            .clickable(enabled = enabled) { onSelect(value) }
            .padding(vertical = 8.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = label,
            color = if (selected) Color.White else textSecondary,
            fontSize = 12.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
        )
    }
}
