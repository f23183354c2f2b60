/*
 * Shows the cloud print pool that a computer syncs, one project at a time, as a photo grid, with a
 * full-screen viewer that sends print, reprint, skip and recover commands. Project and photo lists
 * are first filled from SharedPreferences caches, then refreshed through PoolState.refresh.
 * ComputerPoolPage owns every piece of state and bundles it into a PoolState on each
 * recomposition. The viewer gets that bundle so each command can update the page state. The viewer
 * opens when viewerPhotos becomes non-null and closes when it is set back to null.
 */
package com.torvotra.instantprint.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.google.gson.Gson
import com.torvotra.instantprint.data.remote.PrintPoolIndexData
import com.torvotra.instantprint.data.remote.PrintPoolPhoto
import com.torvotra.instantprint.data.remote.PrintPoolProject
import com.torvotra.instantprint.data.remote.PrintPoolViewData
import com.torvotra.instantprint.ui.DialogMessageHost
import com.torvotra.instantprint.ui.MainViewModel
import com.torvotra.instantprint.ui.components.CoilImage
import com.torvotra.instantprint.ui.theme.primary
import com.torvotra.instantprint.ui.theme.textHint
import com.torvotra.instantprint.ui.theme.textPrimary
import kotlinx.coroutines.launch

/**
 * 电脑打印池（云打印）：电脑同步到云端的打印列表，按项目看照片；大图里打印、补打、跳过或恢复，
 * 指令经云端下发到电脑。上次同步的结果先从缓存显示。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ComputerPoolPage(viewModel: MainViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val token = remember { viewModel.localStorage.getAuthToken().orEmpty() }
    val gson = remember { Gson() }
    val cachePrefs = remember { context.getSharedPreferences("print_pool_cache", Context.MODE_PRIVATE) }
    // If the cache is missing or holds JSON that cannot be parsed, runCatching turns this into
    // null, and the states below start from their defaults.
    val cachedIndex = remember { runCatching { gson.fromJson(cachePrefs.getString("print_pool_index", null), PrintPoolIndexData::class.java) }.getOrNull() }
    // With no cache the computer counts as online, so the status line says online until the first
    // refresh sets the real value.
    val online = remember { mutableStateOf(cachedIndex?.computerOnline ?: true) }
    val projects = remember { mutableStateOf(cachedIndex?.projects.orEmpty()) }
    // Starts on the first cached project, or on an empty id when there is none.
    val selectedProjectId = remember { mutableStateOf(cachedIndex?.projects?.firstOrNull()?.projectId.orEmpty()) }
    val photos = remember { mutableStateOf(emptyList<PrintPoolPhoto>()) }
    val loadingIndex = remember { mutableStateOf(false) }
    val syncingProject = remember { mutableStateOf(false) }
    val errorText = remember { mutableStateOf<String?>(null) }
    val syncedAt = remember { mutableStateOf<String?>(null) }
    val viewerIndex = remember { mutableIntStateOf(0) }
    val viewerPhotos = remember { mutableStateOf<List<PrintPoolPhoto>?>(null) }
    // Worked out again on each recomposition from the current list. It is null when the selected
    // id is empty or not in the list.
    val selectedProject = projects.value.firstOrNull { it.projectId == selectedProjectId.value }
    // A new PoolState is built on every recomposition, so its selectedProject is the value from
    // the recomposition that built it.
    val pool = PoolState(token, selectedProjectId, selectedProject, loadingIndex, errorText, online, projects, cachePrefs, gson, photos, syncingProject, syncedAt)

    // 切换项目：先显示该项目的缓存，再拉最新
    LaunchedEffect(selectedProjectId.value) {
        // Each project has its own cache key, such as print_pool_view_p1 for id p1. If that key is
        // missing, photos keeps whatever list it already held until the refresh below replaces it.
        cachePrefs.getString("print_pool_view_${selectedProjectId.value}", null)
            ?.let { runCatching { gson.fromJson(it, PrintPoolViewData::class.java) }.getOrNull() }
            ?.let { photos.value = it.photos; syncedAt.value = it.syncedAt }
        // This runs after the cached data is shown, so stale photos appear at once. A change of
        // selectedProjectId cancels this effect and starts it again, which also cancels a refresh
        // still running for the old project.
        pool.refresh()
    }

    // Fixed light grey page background, written as opaque ARGB.
    Column(Modifier.fillMaxSize().background(Color(0xFFF5F6F7))) {
        TopAppBar(
            title = { Text("电脑打印池", color = textPrimary, fontSize = 17.sp) },
            navigationIcon = { IconButton(onClick = onBack, content = backIconLambda) },
            actions = {
                TextButton(enabled = !loadingIndex.value && !syncingProject.value, onClick = { scope.launch { pool.refresh() } }) { Text("刷新", color = primary) }
            },
        )
        // Joins the parts with " · ". A null or blank syncedAt is dropped, so only the online or
        // offline text remains.
        Text(
            listOfNotNull(if (online.value) "电脑在线" else "电脑离线", syncedAt.value?.takeIf { it.isNotBlank() }?.let { "同步于 $it" }).joinToString(" · "),
            color = textHint, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 16.dp),
        )
        // Only shown while errorText is non-null.
        errorText.value?.let { Text(it, color = Color(0xFFE53935), fontSize = 12.sp, modifier = Modifier.padding(horizontal = 16.dp)) }
        LazyRow(contentPadding = PaddingValues(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Gets the selection state itself rather than its value. Any change to
            // selectedProjectId starts the effect above again.
            projectListItems(projects.value, selectedProjectId)
        }
        // The same empty box serves loading and no data. Its text depends on whether either
        // loading flag is set.
        if (photos.value.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(if (loadingIndex.value || syncingProject.value) "加载中…" else "暂无照片", color = textHint, fontSize = 14.sp)
            }
        } else {
            // Adaptive fits as many columns of at least 96dp as the width allows. For example,
            // 360dp minus 24dp of padding leaves 336dp, and (336 + 6) / (96 + 6) gives 3 columns.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(96.dp),
                modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Receives the viewer state so a tap on a cell can set viewerPhotos and
                // viewerIndex, which opens the viewer below.
                photoGridItems(photos.value, photos.value, viewerIndex, viewerPhotos)
            }
        }
    }
    // Drawn after the Column, and only while viewerPhotos is non-null. viewerIndex is read here as
    // the starting page.
    viewerPhotos.value?.let { list -> PoolViewer(list, viewerIndex.intValue, pool, onDismiss = { viewerPhotos.value = null }) }
}

/** 打印池页的状态；指令成功后按它刷新当前项目。 */
private class PoolState(
    val token: String,
    val selectedProjectId: MutableState<String>,
    val selectedProject: PrintPoolProject?,
    val loadingIndex: MutableState<Boolean>,
    val errorText: MutableState<String?>,
    val online: MutableState<Boolean>,
    val projects: MutableState<List<PrintPoolProject>>,
    val cachePrefs: android.content.SharedPreferences,
    val gson: Gson,
    val photos: MutableState<List<PrintPoolPhoto>>,
    val syncingProject: MutableState<Boolean>,
    val syncedAt: MutableState<String?>,
) {
    /**
     * Passes every page state, together with the selectedProject captured when this instance was
     * built, to refreshCurrent.
     */
    suspend fun refresh() = refreshCurrent(
        selectedProject, token, loadingIndex, errorText, online, projects, selectedProjectId, cachePrefs, gson, photos, syncingProject, syncedAt,
    )
}

/** 打印池大图：左右翻页，双击放大、单击关闭；底部按张数打印 / 补打、跳过，已跳过的可恢复并打印。 */
@Composable
private fun PoolViewer(list: List<PrintPoolPhoto>, startIndex: Int, pool: PoolState, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Clamps the start page into range: a list of 5 with startIndex 7 starts on page 4. An empty
    // list gives coerceIn(0, 0), which is 0.
    val pagerState = rememberPagerState(initialPage = startIndex.coerceIn(0, (list.size - 1).coerceAtLeast(0))) { list.size }
    // The minus and plus controls below keep this between 1 and 20.
    val printCount: MutableIntState = remember { mutableIntStateOf(1) }
    val actionMsg = remember { mutableStateOf<String?>(null) }
    val actionPhoto = remember { mutableStateOf<PrintPoolPhoto?>(null) }
    val actionBusy = remember { mutableStateOf(false) }
    // 刷新后的最新状态（打印张数、是否跳过）
    val photo = list.getOrNull(pagerState.currentPage)?.let { shown -> pool.photos.value.firstOrNull { it.filename == shown.filename } ?: shown }
    // Returns early when no photo is shown. actionPhoto and actionBusy are set before the launch
    // so the buttons turn off at once. This function does not reset actionBusy; each command below
    // receives it among its arguments.
    fun send(command: suspend (PrintPoolPhoto) -> Unit) {
        val target = photo ?: return
        actionPhoto.value = target
        actionBusy.value = true
        // rememberCoroutineScope belongs to this viewer's composition, so closing the dialog
        // cancels any command still running.
        scope.launch { command(target) }
    }
    // usePlatformDefaultWidth = false lets the dialog fill the full screen width instead of the
    // platform's default dialog width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            // Pages come from the list passed in. The panel below uses the refreshed copy of the
            // current photo.
            HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
                val scale = remember { mutableFloatStateOf(1f) }
                // The thumbnail URL is used for the full-screen view as well.
                CoilImage(
                    uri = list[page].thumbUrl,
                    modifier = Modifier.fillMaxSize()
                        .graphicsLayer { scaleX = scale.floatValue; scaleY = scale.floatValue }
                        .pointerInput(Unit, CloudPoolLightboxTapHandler(scale, onDismiss)),
                    contentScale = ContentScale.Fit,
                )
            }
            // The bottom panel is left out when the current page has no photo, as with an empty
            // list.
            if (photo != null) Column(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(Color(0x99000000)).navigationBarsPadding().padding(16.dp),
            ) {
                // The bucket value chooses the button set: a recover button for skipped photos,
                // and skip plus print for the rest.
                val skipped = photo.bucket == "skipped"
                Text(photo.filename, color = Color.White, fontSize = 14.sp)
                Text(if (skipped) "已跳过" else "已打印 ${photo.printedCount} 张", color = Color(0xFFC9CED6), fontSize = 12.sp)
                actionMsg.value?.let { Text(it, color = Color.White, fontSize = 12.sp) }
                Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // At 1 the click does nothing, so the count never drops below 1.
                    Text("－", color = Color.White, fontSize = 22.sp, modifier = Modifier.clickable { if (printCount.intValue > 1) printCount.intValue-- }.padding(horizontal = 10.dp))
                    Text("${printCount.intValue} 张", color = Color.White, fontSize = 15.sp)
                    // Stops at 20.
                    Text("＋", color = Color.White, fontSize = 22.sp, modifier = Modifier.clickable { if (printCount.intValue < 20) printCount.intValue++ }.padding(horizontal = 10.dp))
                    // Takes up the free width, which pushes the action buttons to the end of the
                    // row.
                    Spacer(Modifier.weight(1f))
                    // All action buttons stay off while a command is running.
                    val enabled = !actionBusy.value
                    if (skipped) {
                        Button(enabled = enabled, colors = ButtonDefaults.buttonColors(containerColor = primary), onClick = {
                            send { recoverPrintPoolPhoto(pool.token, it, printCount, pool.selectedProjectId, actionMsg, actionPhoto, pool.selectedProject, pool.loadingIndex, pool.errorText, pool.online, pool.projects, pool.cachePrefs, pool.gson, pool.photos, pool.syncingProject, pool.syncedAt, actionBusy) }
                        }) { Text("恢复") }
                    } else {
                        // Skip reads printCount from nothing, so it gets no count argument, unlike
                        // the print and recover commands.
                        OutlinedButton(enabled = enabled, onClick = {
                            send { sendSkipPoolCommand(pool.token, it, pool.selectedProjectId, actionMsg, actionPhoto, pool.selectedProject, pool.loadingIndex, pool.errorText, pool.online, pool.projects, pool.cachePrefs, pool.gson, pool.photos, pool.syncingProject, pool.syncedAt, actionBusy) }
                        }) { Text("跳过", color = Color.White) }
                        Spacer(Modifier.width(8.dp))
                        // printedCount picks both the command and the label: 0 sends
                        // sendComputerPoolPrint with the first-print label, and 2 sends
                        // sendPrintCommand with the reprint label.
                        Button(enabled = enabled, colors = ButtonDefaults.buttonColors(containerColor = primary), onClick = {
                            if (photo.printedCount > 0) send { sendPrintCommand(pool.token, it, printCount, pool.selectedProjectId, actionMsg, actionPhoto, pool.selectedProject, pool.loadingIndex, pool.errorText, pool.online, pool.projects, pool.cachePrefs, pool.gson, pool.photos, pool.syncingProject, pool.syncedAt, actionBusy) }
                            else send { sendComputerPoolPrint(pool.token, it, printCount, pool.selectedProjectId, actionMsg, actionPhoto, pool.selectedProject, pool.loadingIndex, pool.errorText, pool.online, pool.projects, pool.cachePrefs, pool.gson, pool.photos, pool.syncingProject, pool.syncedAt, actionBusy) }
                        }) { Text(if (photo.printedCount > 0) "补打" else "打印") }
                    }
                }
            }
        }
        // Placed inside the Dialog content, so it composes in the dialog's own window and not in
        // the window underneath.
        DialogMessageHost()
    }
}
