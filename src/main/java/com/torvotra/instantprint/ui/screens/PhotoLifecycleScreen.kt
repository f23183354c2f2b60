package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.torvotra.instantprint.data.model.PhotoLifecycleStatus
import com.torvotra.instantprint.ui.MainViewModel
import com.torvotra.instantprint.ui.clearAllLifecycleRecords
import com.torvotra.instantprint.ui.deleteLifecycleRecord
import com.torvotra.instantprint.ui.refreshLifecycleRecords
import com.torvotra.instantprint.ui.theme.TextHint
import com.torvotra.instantprint.ui.theme.TextPrimary
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 照片生涯记录：每张上传到电脑的照片从上传、合成到打印的状态，进入时从服务器同步一次。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PhotoLifecycleScreen(viewModel: MainViewModel, onBack: () -> Unit) {
    val records by viewModel.lifecycleRecords.collectAsStateWithLifecycle()
    val isSyncing = remember { mutableStateOf(true) }
    var confirmClear by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        viewModel.refreshLifecycleRecords()
        photoLifecycleSync(viewModel, isSyncing)
    }
    val timeFormat = remember { SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA) }

    Column(Modifier.fillMaxSize().background(Color(0xFFF5F6F7))) {
        TopAppBar(
            title = { Text(if (isSyncing.value) "照片生涯记录（同步中…）" else "照片生涯记录", color = TextPrimary, fontSize = 17.sp) },
            navigationIcon = { IconButton(onClick = onBack, content = backIcon) },
            actions = { if (records.isNotEmpty()) TextButton(onClick = { confirmClear = true }, content = clearAllButtonContent) },
        )
        if (records.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("暂无记录", color = TextHint, fontSize = 14.sp) }
        } else {
            LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(records.sortedByDescending { it.uploadTime }, key = { it.id }) { r ->
                    Row(
                        Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(10.dp)).padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(r.phoneUploadName, color = TextPrimary, fontSize = 14.sp)
                            Text(
                                "${timeFormat.format(Date(r.uploadTime))} · ${r.formattedFileSize()} · ${r.printedCount}/${r.requestedCount} 张",
                                color = TextHint, fontSize = 12.sp,
                            )
                            r.errorMessage?.takeIf { it.isNotBlank() }?.let { Text(it, color = Color(0xFFE53935), fontSize = 12.sp) }
                        }
                        Text(
                            r.status.displayName,
                            color = if (r.status == PhotoLifecycleStatus.FAILED) Color(0xFFE53935) else Color(0xFF0D9488),
                            fontSize = 13.sp,
                        )
                        IconButton(onClick = { viewModel.deleteLifecycleRecord(r.id) }, content = deleteIcon)
                    }
                }
            }
        }
    }

    if (confirmClear) {
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            title = clearAllDialogTitle,
            confirmButton = { TextButton(onClick = { viewModel.clearAllLifecycleRecords(); confirmClear = false }, content = confirmClearButtonContent) },
            dismissButton = { TextButton(onClick = { confirmClear = false }, content = cancelButtonContent) },
        )
    }
}
