/*
 * Shows a full-window dialog where the user browses the JPEG photos on a connected camera's
 * storage cards as a three-column thumbnail grid, ticks several, and imports them. A
 * DisposableEffect opens a browse session on the manager from the view model and closes it when
 * the dialog leaves. A first LaunchedEffect loads the already-imported handles, the card list and
 * per-card photo counts. A second, keyed on the chosen card index and the card list, fills the
 * grid. Selection and imported sets live here and are passed into each BrowsePhotoCell, which
 * fetches its own thumbnail and info. While an import runs, the importing flag blocks dismissal,
 * card switching, ticking and select-all.
 */
package com.torvotra.instantprint.ui.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.torvotra.instantprint.data.cache.LocalCacheManager
import com.torvotra.instantprint.data.cache.PhotoPool
import com.torvotra.instantprint.data.camera.CameraBrowseCapability
import com.torvotra.instantprint.data.camera.MtpCameraManager
import com.torvotra.instantprint.data.local.LocalStorage
import com.torvotra.instantprint.ui.DialogMessageHost
import com.torvotra.instantprint.ui.MainViewModel
import com.torvotra.instantprint.ui.theme.Primary
import com.torvotra.instantprint.ui.theme.Success
import com.torvotra.instantprint.ui.theme.TextHint
import com.torvotra.instantprint.ui.theme.TextPrimary
import com.torvotra.instantprint.ui.theme.TextSecondary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 相机相册式导入：浏览相机存储卡内的照片缩略图网格，多选后批量导入。
 *
 * [viewModel] 提供相机浏览管理器与当前相册 [MainViewModel.activePoolKey]。
 *
 * 多卡时头部提供存储卡下拉切换。
 */
@Composable
fun CameraBrowseDialog(viewModel: MainViewModel, onDismiss: () -> Unit) {
    // Remembered with no key, so the same manager is used for the dialog's whole life. When it is
    // null, both effects do nothing useful and the grid area shows the unsupported-brand hint.
    val api = remember { viewModel.browseManager() }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The pool key is read once per viewModel instance, so a change to the active pool while the
    // dialog is open does not retarget the imported-handle query or the import.
    val activePoolKey = remember(viewModel) { viewModel.activePoolKey.value }
    // A null album id means there is no current album: boundSlot stays null, the "current album"
    // menu entry is hidden, and import goes through LocalCacheManager instead of the manager.
    val albumId = PhotoPool.albumIdOf(activePoolKey)
    // 相册绑定的相机读卡槽，用于打开时默认选中对应存储卡
    val boundSlot = remember(albumId) {
        // Treated as 1-based further down: slot 2 becomes selectedIdx 1.
        albumId?.let { LocalStorage(context).getAlbumCameraReadSlot(it) }
    }

    // (storageId, 卡名)
    var storages by remember { mutableStateOf<List<Pair<Int, String>>>(emptyList()) }
    // 各存储卡照片张数，开下拉时给每个选项标上数量
    var storageCounts by remember { mutableStateOf<Map<Int, Int>>(emptyMap()) }
    // 所选存储卡下标，-1 表示合并全部存储卡
    var selectedIdx by remember { mutableStateOf(0) }
    // Handle ids shown in the grid for the chosen card, or the de-duplicated union of all cards
    // when selectedIdx is -1.
    var handles by remember { mutableStateOf<List<Int>>(emptyList()) }
    // Starts true so the spinner shows before the first effect has returned anything.
    var loading by remember { mutableStateOf(true) }
    // Only handles not in imported can enter this set, because onToggle refuses imported cells. It
    // is cleared on every grid reload and after each import.
    var selected by remember { mutableStateOf<Set<Int>>(emptySet()) }
    // Handles the manager reports as already imported; their cells get a badge and cannot be
    // ticked.
    var imported by remember { mutableStateOf<Set<Int>>(emptySet()) }
    // Set for the whole import coroutine; every dismiss path and every selection control checks
    // it.
    var importing by remember { mutableStateOf(false) }
    // Holds progress text pushed by the import callbacks, then the final summary; an empty string
    // hides the line.
    var message by remember { mutableStateOf("") }

    // 进入时开始浏览；离开时结束浏览
    DisposableEffect(Unit) {
        // Keyed on Unit, so begin and end run exactly once per time the dialog enters and leaves
        // composition; with a null manager both are skipped.
        api?.beginBrowse()
        onDispose { api?.endBrowse() }
    }

    // 打开时：查询已导入 handle + 全部存储卡（不自动选卡，由下方按 selectedIdx 触发加载）
    LaunchedEffect(api) {
        // Clearing loading here stops the spinner state from sticking, although the when below
        // checks api == null first anyway.
        if (api == null) { loading = false; return@LaunchedEffect }
        // The pool-scoped overload is used only for an MtpCameraManager with a current album;
        // every other case asks for the manager's unscoped set. The same choice is repeated after
        // an import.
        imported = if (albumId != null && api is MtpCameraManager)
            api.browseImportedHandles(activePoolKey) else api.browseImportedHandles()
        // The bound-slot index is written before storages on purpose. The second effect starts
        // once storages is non-empty, so its first load already uses the bound card rather than
        // card 0 followed by a reload. A slot larger than the card count yields an index the
        // second effect treats as missing, which gives an empty grid.
        val all = api.browseStorages()
        // 有绑定槽位且多卡时，默认选中该槽位对应的存储卡
        if (boundSlot != null && all.size >= 2) selectedIdx = boundSlot - 1
        storages = all
        // 各卡照片张数，给下拉各选项标数量
        storageCounts = all.associate { (sid, _) ->
            sid to api.browseHandles(sid).size
        }
        loading = false
    }

    // storages 拿到 或 卡切换时加载 handle 网格（selectedIdx=-1 即"全部"，遍历所有存储卡合并去重）
    LaunchedEffect(selectedIdx, storages) {
        // Does nothing until the first effect has published the card list. A change to either key
        // cancels an in-flight load and starts a new one.
        if (storages.isEmpty()) return@LaunchedEffect
        loading = true
        // For the merged view, e.g. card A [1, 2, 3] and card B [3, 4] give [1, 2, 3, 4]. distinct
        // keeps the first occurrence and makes the grid item keys unique.
        handles = if (selectedIdx == -1) {
            storages.flatMap { (sid, _) -> api?.browseHandles(sid) ?: emptyList() }.distinct()
        } else {
            // An index outside the list (for example a bound slot beyond the card count) empties
            // the grid and selection, then ends the effect early.
            val sid = storages.getOrNull(selectedIdx)?.first ?: run {
                handles = emptyList(); selected = emptySet(); loading = false; return@LaunchedEffect
            }
            api?.browseHandles(sid) ?: emptyList()
        }
        // Ticks are dropped on every reload, so handles chosen on one card never carry over to
        // another.
        selected = emptySet()
        loading = false
    }

    // Turning off the platform default width lets the scrim Box fill the whole window, and the
    // sheet below is sized as a fraction of it.
    Dialog(
        onDismissRequest = { if (!importing) onDismiss() },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // 半透明遮罩占满窗口，点击遮罩关闭（导入中除外）
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.45f))
                .clickable(enabled = !importing) { onDismiss() },
            contentAlignment = Alignment.Center,
        ) {
            // Takes 93% of the window width and 82% of its height; the rest is the dimmed scrim.
            Surface(
                modifier = Modifier
                    .fillMaxWidth(0.93f)
                    .fillMaxHeight(0.82f)
                    // 吞掉正文点击，禁止向下穿透到遮罩触发 onDismiss（X 按钮是其子节点，仍可点）
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {},
                shape = RoundedCornerShape(18.dp),
                color = Color.White,
            ) {
                Column(Modifier.fillMaxSize()) {
                    // 头部
                    Row(
                        Modifier.fillMaxWidth().padding(start = 18.dp, top = 14.dp, end = 8.dp, bottom = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text("相机相册", color = TextPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                            Text("卡内已有照片，可多选导入", color = TextHint, fontSize = 11.sp)
                        }
                        // 多卡：头部右侧存储卡下拉切换（单卡不显示）
                        if (storages.size > 1) {
                            // Remembered inside the multi-card branch, so this state is discarded
                            // whenever the card count drops to one.
                            var menuOpen by remember { mutableStateOf(false) }
                            Box {
                                Surface(
                                    modifier = Modifier
                                        .clickable(enabled = !importing) { menuOpen = true },
                                    shape = RoundedCornerShape(16.dp),
                                    color = Primary.copy(alpha = 0.10f),
                                ) {
                                    Row(Modifier.padding(start = 10.dp, end = 4.dp, top = 4.dp, bottom = 4.dp),
                                        verticalAlignment = Alignment.CenterVertically) {
                                        // With selectedIdx -1, getOrNull returns null and the chip
                                        // shows the fixed merged-view label instead of a card
                                        // name.
                                        val label = storages.getOrNull(selectedIdx)?.second ?: "双卡"
                                        Text(
                                            label,
                                            color = Primary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                                        )
                                        Icon(
                                            Icons.Filled.ArrowDropDown, "切换卡槽",
                                            Modifier.size(18.dp), tint = Primary,
                                        )
                                    }
                                }
                                // 展开时为每个选项标照片张数
                                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                                    // 当前相册读卡项（仅绑定槽位时显示，置顶）
                                    if (boundSlot != null) {
                                        // Chooses index -1, the same merged all-cards view the
                                        // second effect builds by flatMap plus distinct.
                                        DropdownMenuItem(
                                            text = { Text("当前相册", fontSize = 13.sp) },
                                            onClick = { selectedIdx = -1; menuOpen = false },
                                        )
                                    }
                                    // Each item shows its count once storageCounts holds that card
                                    // id. The check mark goes only on the item whose index equals
                                    // selectedIdx, so no card item is checked in the merged view.
                                    storages.forEachIndexed { i, (sid, label) ->
                                        val cnt = storageCounts[sid]
                                        DropdownMenuItem(
                                            text = {
                                                Text(if (cnt != null) "$label（$cnt 张）" else label, fontSize = 13.sp)
                                            },
                                            onClick = { selectedIdx = i; menuOpen = false },
                                            leadingIcon = if (i == selectedIdx) {
                                                { Icon(Icons.Filled.Check, null, Modifier.size(16.dp), tint = Primary) }
                                            } else null,
                                        )
                                    }
                                }
                            }
                            Spacer(Modifier.width(4.dp))
                        }
                        // 导入中不可关闭
                        IconButton(onClick = { if (!importing) onDismiss() }) {
                            Icon(Icons.Filled.Close, "关闭")
                        }
                    }

                    Divider(color = Color(0xFFEDEEF1))

                    // 缩略图网格
                    Box(Modifier.fillMaxWidth().weight(1f)) {
                        // Branch order matters. handles is still empty while loading, so testing
                        // it before loading would flash the "no JPEG photos" hint during every
                        // load.
                        when {
                            api == null -> CenterHint("该相机品牌暂不支持浏览卡内照片")
                            loading -> Column(
                                Modifier.align(Alignment.Center),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                CircularProgressIndicator(color = Primary)
                                Spacer(Modifier.height(10.dp))
                                Text("正在读取卡内照片...", color = TextHint, fontSize = 12.sp)
                            }
                            handles.isEmpty() -> CenterHint("该存储卡中没有 JPEG 照片")
                            else -> LazyVerticalGrid(
                                columns = GridCells.Fixed(3),
                                modifier = Modifier.fillMaxSize(),
                                contentPadding = PaddingValues(12.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                // Keying by handle keeps each cell's remembered thumbnail and info
                                // tied to its photo when the list changes; the keys are unique
                                // because a single card's list is used as-is and the merged list
                                // is de-duplicated.
                                items(handles, key = { it }) { h ->
                                    BrowsePhotoCell(
                                        manager = api,
                                        handle = h,
                                        isSelected = h in selected,
                                        isImported = h in imported,
                                        onToggle = {
                                            if (!importing && h !in imported) {
                                                // A new set is built and assigned so the state
                                                // object changes and the grid recomposes; the same
                                                // call both adds and removes a handle.
                                                selected = selected.toMutableSet().also { s ->
                                                    if (h in s) s.remove(h) else s.add(h)
                                                }
                                            }
                                        },
                                    )
                                }
                            }
                        }
                    }

                    Divider(color = Color(0xFFEDEEF1))

                    // 底部：已选计数 + 提示 + 导入按钮
                    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp)) {
                        if (message.isNotEmpty()) {
                            // Shown in the success colour only for the summary written after an
                            // import, since only that text starts with this prefix; progress
                            // messages use the secondary colour.
                            Text(message, color = if (message.startsWith("已完成")) Success else TextSecondary,
                                fontSize = 11.sp, modifier = Modifier.padding(bottom = 6.dp))
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                "已选 ${selected.size} 张", color = TextSecondary, fontSize = 13.sp,
                                modifier = Modifier.weight(1f),
                            )
                            // 全选 / 取消全选 —— 批量选未导入照片，免逐张点选
                            TextButton(
                                onClick = {
                                    val selectable = handles.filter { it !in imported }
                                    selected = if (selected.size == selectable.size) emptySet()
                                    else selectable.toSet()
                                },
                                enabled = !importing && handles.isNotEmpty(),
                            ) {
                                // Mirrors the onClick test, which clears when the selected count
                                // equals the selectable count. For example, 5 handles with 2
                                // imported leave 3 selectable: with all 3 ticked the button
                                // clears, otherwise it ticks those 3. The extra isNotEmpty keeps
                                // the select label when nothing is selectable.
                                val allSelectable = handles.filter { it !in imported }
                                Text(
                                    if (selected.size == allSelectable.size && selected.isNotEmpty()) "取消全选"
                                    else "全选未导入",
                                    color = Primary, fontSize = 13.sp,
                                )
                            }
                            Spacer(Modifier.width(6.dp))
                            // The selection is copied to a list before launching, so ticks made
                            // later do not change what this run imports. The coroutine belongs to
                            // the dialog's composition scope.
                            Button(
                                onClick = {
                                    val sel = selected.toList()
                                    if (api == null || sel.isEmpty()) return@Button
                                    scope.launch {
                                        // Set inside the coroutine; the enabled check on this
                                        // button stops a second tap from starting another run once
                                        // this has applied.
                                        importing = true
                                        message = ""
                                        // 有当前相册 → 按 handle 导入到该相册；否则按存储卡导入
                                        val result = if (albumId != null) {
                                            if (api is MtpCameraManager) {
                                                api.importSelected(sel, albumId, activePoolKey) { m -> message = m }
                                            } else {
                                                api.importSelected(sel, albumId) { m -> message = m }
                                            }
                                        } else {
                                            LocalCacheManager.browseImport(sel, api) { m -> message = m }
                                        }
                                        // The imported set is re-queried so the newly imported
                                        // cells get their badge and become unselectable.
                                        imported = if (albumId != null && api is MtpCameraManager)
                                            api.browseImportedHandles(activePoolKey) else api.browseImportedHandles()
                                        // Summarises the result's imported, skipped and failed
                                        // counts; skipped is shown as part of the imported figure.
                                        message = "已完成：导入/跳过 ${result.imported} 张（含已导入 ${result.skipped}），失败 ${result.failed} 张"
                                        selected = emptySet()
                                        importing = false
                                    }
                                },
                                enabled = !importing && selected.isNotEmpty(),
                                shape = RoundedCornerShape(20.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = Primary),
                            ) {
                                // Shows a small white spinner before the label while the import
                                // coroutine runs.
                                if (importing) {
                                    CircularProgressIndicator(
                                        Modifier.size(14.dp), color = Color.White, strokeWidth = 2.dp,
                                    )
                                    Spacer(Modifier.width(6.dp))
                                }
                                Text(if (importing) "导入中" else "导入所选", fontSize = 13.sp)
                            }
                        }
                    }
                }
            }
        }
        DialogMessageHost()
    }
}

/**
 * Fills the grid area and centres a single hint line, used for the unsupported and empty states.
 */
@Composable
private fun CenterHint(text: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(text, color = TextHint, fontSize = 13.sp, textAlign = TextAlign.Center)
    }
}

/**
 * 单张浏览缩略图块：自拉缩略图 + 文件名/体积。选中时描边 + 对勾徽章；已导入显示「已导入」角标。
 * [onToggle] 由调用方处理点击。 */
@Composable
internal fun BrowsePhotoCell(
    manager: CameraBrowseCapability?,
    handle: Int,
    isSelected: Boolean,
    isImported: Boolean,
    onToggle: () -> Unit,
) {
    // Keyed on handle, so a cell that is reused for another photo starts again with no thumbnail,
    // name or size.
    var thumb by remember(handle) { mutableStateOf<Bitmap?>(null) }
    var name by remember(handle) { mutableStateOf<String?>(null) }
    var sizeBytes by remember(handle) { mutableStateOf(0L) }
    // Loads the thumbnail first and then the info, one after the other, each time the handle or
    // manager changes. Decoding happens on the Default dispatcher, and undecodable bytes leave
    // thumb null, so the spinner stays.
    LaunchedEffect(handle, manager) {
        if (manager == null) return@LaunchedEffect
        val bytes = manager.browseThumbnail(handle)
        if (bytes != null) thumb = withContext(Dispatchers.Default) { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }
        // The pair is read as (file name, size in bytes).
        manager.browseInfo(handle)?.let { name = it.first; sizeBytes = it.second }
    }
    // Clipping before clickable gives the touch ripple the same rounded corners as the tile.
    Column(Modifier.clip(RoundedCornerShape(10.dp)).clickable { onToggle() }) {
        Box(
            Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(10.dp)).background(Color(0xFFF0F1F3))
                .then(if (isSelected) Modifier.border(2.dp, Primary, RoundedCornerShape(10.dp)) else Modifier),
            contentAlignment = Alignment.TopStart,
        ) {
            // Copied into a local val so the null check can smart-cast a delegated state property.
            val bmp = thumb
            if (bmp != null) {
                Image(bitmap = bmp.asImageBitmap(), contentDescription = name ?: "handle $handle",
                    modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(16.dp), color = TextHint, strokeWidth = 2.dp)
                }
            }
            // The tick badge sits top-left, while the imported badge sits bottom-right, so both
            // can show together.
            if (isSelected) {
                Box(Modifier.align(Alignment.TopStart).padding(4.dp).size(18.dp).clip(CircleShape)
                    .background(Primary), contentAlignment = Alignment.Center) {
                    Icon(Icons.Filled.Check, "已选", Modifier.size(12.dp), tint = Color.White)
                }
            }
            if (isImported) {
                Text("已导入", Modifier.align(Alignment.BottomEnd).padding(4.dp).clip(RoundedCornerShape(6.dp))
                    .background(Success.copy(alpha = 0.9f)).padding(horizontal = 4.dp, vertical = 1.dp),
                    color = Color.White, fontSize = 9.sp)
            }
        }
        // Shows a placeholder until the info call supplies a name; long names are cut to one line
        // with an ellipsis.
        Text(name ?: "…", color = TextSecondary, fontSize = 10.sp, maxLines = 1,
            overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(horizontal = 2.dp, vertical = 2.dp))
        // Integer division truncates the size: 1536 bytes shows as 1KB and 1000 bytes as 0KB. A
        // size of 0, which is also the default before info arrives, hides the line.
        if (sizeBytes > 0) Text("${sizeBytes / 1024}KB", color = TextHint, fontSize = 9.sp, maxLines = 1,
            modifier = Modifier.padding(horizontal = 2.dp))
    }
}
