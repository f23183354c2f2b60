package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.torvotra.instantprint.data.model.OperatedFile
import com.torvotra.instantprint.ui.MainViewModel
import com.torvotra.instantprint.ui.loadReprintThumbnailIfPossible
import com.torvotra.instantprint.ui.reprint
import com.torvotra.instantprint.ui.theme.primary
import com.torvotra.instantprint.ui.theme.textHint
import com.torvotra.instantprint.ui.theme.textPrimary

/**
 * 补打：电脑上已打印或已跳过的照片，按文件名或照片编码搜索，选份数后重新送打。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReprintScreen(viewModel: MainViewModel, onBack: () -> Unit) {
    val files by viewModel.operatedFiles.collectAsStateWithLifecycle()
    val bitmaps by viewModel.reprintBitmapFlow.collectAsStateWithLifecycle()
    val stats by viewModel.localReprintStats.collectAsStateWithLifecycle()
    val reprinting by viewModel.isReprinting.collectAsStateWithLifecycle()
    var query by remember { mutableStateOf("") }
    var target by remember { mutableStateOf<OperatedFile?>(null) }
    val shown = remember(files, query) {
        val q = query.trim()
        if (q.isEmpty()) files else files.filter { it.fileName.contains(q, true) || it.code.contains(q, true) }
    }

    Column(Modifier.fillMaxSize().background(Color(0xFFF5F6F7))) {
        TopAppBar(
            title = { Text("补打", color = textPrimary, fontSize = 17.sp) },
            navigationIcon = { IconButton(onClick = onBack, content = backIconLambda) },
        )
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
            placeholder = ComposableSingletonsReprintScreenKt.searchPlaceholder,
            leadingIcon = ComposableSingletonsReprintScreenKt.searchIcon,
            singleLine = true,
        )
        if (shown.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(if (files.isEmpty()) "暂无已打印的照片" else "没有匹配的照片", color = textHint, fontSize = 14.sp)
            }
        } else {
            LazyColumn(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(shown, key = { it.fileName }) { file ->
                    val bitmap = bitmaps[file.fileName]
                    LaunchedEffect(file.fileName) { if (bitmap == null) viewModel.loadReprintThumbnailIfPossible(file.fileName) }
                    Row(
                        Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(10.dp)).clickable { target = file }.padding(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(Modifier.size(56.dp).clip(RoundedCornerShape(6.dp)).background(Color(0xFFEDEFF1))) {
                            if (bitmap != null && !bitmap.isRecycled) {
                                Image(bitmap.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                            }
                        }
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(file.fileName, color = textPrimary, fontSize = 14.sp)
                            val shownCount = remember(stats, file) { viewModel.displayedPrintedCount(file.fileName, file.printedCount) }
                            Text(
                                if (file.skipped) "已跳过" else "已打印 $shownCount 张",
                                color = textHint, fontSize = 12.sp,
                            )
                        }
                        Text("补打", color = primary, fontSize = 14.sp)
                    }
                }
            }
        }
    }

    target?.let { file ->
        var copies by remember(file) { mutableIntStateOf(1) }
        AlertDialog(
            onDismissRequest = { target = null },
            title = { Text("补打 ${file.fileName}") },
            text = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("份数", modifier = Modifier.weight(1f))
                    Text("－", fontSize = 22.sp, modifier = Modifier.clickable { if (copies > 1) copies-- }.padding(horizontal = 12.dp))
                    Text("$copies", fontSize = 18.sp)
                    Text("＋", fontSize = 22.sp, modifier = Modifier.clickable { if (copies < 99) copies++ }.padding(horizontal = 12.dp))
                }
            },
            confirmButton = {
                Button(
                    enabled = !reprinting,
                    colors = ButtonDefaults.buttonColors(containerColor = primary),
                    onClick = { viewModel.reprint(file.fileName, copies); target = null },
                    content = ComposableSingletonsReprintScreenKt.confirmLabel,
                )
            },
            dismissButton = {
                Button(
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF9AA0A6)),
                    onClick = { target = null },
                    content = ComposableSingletonsReprintScreenKt.cancelLabel,
                )
            },
        )
    }
}
