/*
 * Shows a bottom sheet of print settings for one side, LAN or cloud, picked by cloud. Both sides'
 * flows are collected, but settings and syncing are chosen once, and every chip and the
 * confirmation dialog call the matching LAN or cloud setter. A template tap applies nothing by
 * itself: pendingTemplate is handed to the grid's ItemsContent, and a non-null value opens a
 * dialog, composed after the sheet, that applies the template and clears the state. The
 * quiet-print switch appears only in LAN mode.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.torvotra.instantprint.ui.DialogMessageHost
import com.torvotra.instantprint.ui.MainViewModel
import com.torvotra.instantprint.ui.PrintTemplateOption
import com.torvotra.instantprint.ui.setCloudPaperSize
import com.torvotra.instantprint.ui.setCloudPrintMethod
import com.torvotra.instantprint.ui.setCloudPrintTemplate
import com.torvotra.instantprint.ui.setPaperSize
import com.torvotra.instantprint.ui.setPrintMethod
import com.torvotra.instantprint.ui.setPrintTemplate
import com.torvotra.instantprint.ui.theme.textHint
import com.torvotra.instantprint.ui.theme.textPrimary
import com.torvotra.instantprint.ui.togglePrintMode

/**
 * 打印设置：局域网读写电脑端的打印方式、纸张、合成模板与安静打印；云打印读写云端的打印方式、纸张与模板。
 * 点模板先确认再应用（横版 / 竖版按模板自身方向）。
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
internal fun PrintSettingsSheet(viewModel: MainViewModel, cloud: Boolean, onDismiss: () -> Unit) {
    val lanSettings by viewModel.printSettings.collectAsStateWithLifecycle()
    val cloudSettings by viewModel.cloudPrintSettings.collectAsStateWithLifecycle()
    val lanSyncing by viewModel.printSettingsSyncing.collectAsStateWithLifecycle()
    val cloudSyncing by viewModel.cloudPrintSettingsSyncing.collectAsStateWithLifecycle()
    val quiet by viewModel.printMode.collectAsStateWithLifecycle()
    val modeSyncing by viewModel.isPrintModeSyncing.collectAsStateWithLifecycle()
    val connState by viewModel.connectionState.collectAsStateWithLifecycle()
    val settings = if (cloud) cloudSettings else lanSettings
    val syncing = if (cloud) cloudSyncing else lanSyncing
    // The template awaiting confirmation; null means no dialog is shown.
    val pendingTemplate = remember { mutableStateOf<PrintTemplateOption?>(null) }

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Box {
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 20.dp).navigationBarsPadding().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(if (syncing) "打印设置（同步中…）" else "打印设置", color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                // Null settings mean there is nothing to show yet. In cloud mode the hint says the
                // computer has not reported its settings; in LAN mode it asks the user to connect
                // first.
                if (settings == null) {
                    Text(if (cloud) "电脑端尚未上报打印设置" else "连接电脑后可设置", color = textHint, fontSize = 13.sp)
                } else {
                    Text("打印方式", color = textPrimary, fontSize = 14.sp)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // A method chip is selected when its key equals settings.printMethod, and
                        // a tap sends the key, not the label, to the cloud or LAN setter.
                        settings.printMethods.forEach { m ->
                            RetouchOptionChip(m.label, m.key == settings.printMethod, { if (cloud) viewModel.setCloudPrintMethod(m.key) else viewModel.setPrintMethod(m.key) })
                        }
                    }
                    Text("打印纸张", color = textPrimary, fontSize = 14.sp)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Paper sizes are plain strings, used both as the chip label and as the
                        // value compared with settings.paperSize and passed to the setter.
                        settings.paperSizes.forEach { size ->
                            RetouchOptionChip(size, size == settings.paperSize, { if (cloud) viewModel.setCloudPaperSize(size) else viewModel.setPaperSize(size) })
                        }
                    }
                    if (settings.templates.isNotEmpty()) {
                        Text("合成模板", color = textPrimary, fontSize = 14.sp)
                        // The grid sits inside a vertically scrolling Column, so it needs a
                        // bounded height. heightIn(max = 320.dp) gives it one, because Compose
                        // throws when a lazy layout gets infinite height from a scroll parent in
                        // the same direction.
                        LazyVerticalGrid(
                            columns = GridCells.Fixed(3),
                            modifier = Modifier.fillMaxWidth().heightIn(max = 320.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // ItemsContent is built once per grid content block from the template
                            // list, the server URL, the syncing flag and pendingTemplate, which is
                            // the same state the confirmation dialog below reads.
                            val content = ItemsContent(settings.templates, connState.serverUrl, syncing, pendingTemplate)
                            // Items are addressed by index, and each one calls content with the
                            // grid's item scope and that index. For example, six templates give
                            // indices 0 to 5, laid out in two rows of three.
                            items(settings.templates.size) { content(this, it) }
                        }
                    }
                }
                if (!cloud) {
                    // The whole row takes the tap and toggles the mode through the view model. The
                    // row is disabled while a mode change is syncing, so taps during a sync do
                    // nothing.
                    Row(Modifier.fillMaxWidth().clickable(enabled = !modeSyncing) { viewModel.togglePrintMode() }, verticalAlignment = Alignment.CenterVertically) {
                        Text("安静打印", color = textPrimary, fontSize = 14.sp, modifier = Modifier.weight(1f))
                        // onCheckedChange = null makes the switch display-only, so the row's
                        // clickable is the one place that changes the mode.
                        Switch(checked = quiet, onCheckedChange = null)
                    }
                }
            }
            // messages raised while the sheet is open show in its own window, over the sheet, which keeps its size
            Box(Modifier.matchParentSize()) { DialogMessageHost() }
        }
    }

    // Shown while a template is pending. An orientation of "landscape" reads as landscape, and any
    // other value reads as portrait. Confirm calls the cloud setter with the template key, or the
    // LAN setter with its id and orientation, then clears the pending value; dismissing or
    // cancelling only clears it.
    pendingTemplate.value?.let { t ->
        AlertDialog(
            onDismissRequest = { pendingTemplate.value = null },
            title = ComposableSingletonsPrintScreenKt.applyTemplateTitle,
            text = { Text("${if (t.orientation == "landscape") "横版" else "竖版"}照片将按「${t.name}」合成后打印") },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (cloud) viewModel.setCloudPrintTemplate(t.key) else viewModel.setPrintTemplate(t.id, t.orientation)
                        pendingTemplate.value = null
                    },
                    content = ComposableSingletonsPrintScreenKt.confirmApply,
                )
            },
            dismissButton = { TextButton(onClick = { pendingTemplate.value = null }, content = ComposableSingletonsPrintScreenKt.cancelApply) },
        )
    }
}
