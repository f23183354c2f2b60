/*
 * Renders a storage cleanup screen that lists local photo cache groups with their sizes, lets the
 * user tick groups, and deletes the ticked ones after a confirmation dialog. StorageCleanScreen
 * keeps all UI state in remembered variables, and loadRows fills them through callbacks: once when
 * the screen opens, after camera photos are restored, and again after each cleanup. loadRows
 * merges rows from three sources: the pools reported by MainViewModel.listPhotoPools, the
 * per-album import usage from PhotoLiveViewModel, and the preview cache, which becomes one extra
 * row. During cleanup each selected row is routed by its key to the preview, pool or album
 * clearing call, and then the PhotoLive upload list is purged of files that no longer exist.
 * CleanRowItem draws one row, and formatBytes renders every size on the screen.
 */
package com.torvotra.instantprint.ui.screens

import android.content.Context
import android.os.StatFs
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.torvotra.instantprint.data.cache.PhotoPool
import com.torvotra.instantprint.data.remote.AlbumItem
import com.torvotra.instantprint.ui.MainViewModel
import com.torvotra.instantprint.ui.PhotoLiveItem
import com.torvotra.instantprint.ui.PhotoLiveUploadStatus
import com.torvotra.instantprint.ui.PhotoLiveViewModel
import com.torvotra.instantprint.ui.PhotoPoolInfo
import com.torvotra.instantprint.ui.clearPoolWithLegacy
import com.torvotra.instantprint.ui.components.AlertDialog
import com.torvotra.instantprint.ui.components.Toast
import com.torvotra.instantprint.ui.ensureCameraPhotosRestored
import com.torvotra.instantprint.ui.getPreviewCacheInfo
import com.torvotra.instantprint.ui.listPhotoPools
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 照片缓存管理.
 *
 * 结构(自上而下):
 * 1. 顶栏:返回 + 标题.
 * 2. 手机存储卡: 标题 + 可用/总量 + 进度条 + 应用照片缓存 + 安全说明.
 * 3. 分组行列表: [checkbox] [分组名 + 照片数 + 旧版遗留标记] [大小]
 *    - 每个照片池/相册一行, 有预览图缓存时末尾追加 "预览图缓存" 行
 * 4. 底栏: "清理选中 x 项 · 可释放 X".
 *
 * 保护: 上传中/排队/失败/已保护的照片在清理时保留.
 */
@Composable
fun StorageCleanScreen(
    viewModel: MainViewModel,
    photoLiveViewModel: PhotoLiveViewModel? = null,
    onBack: () -> Unit,
) {
    // Captured once here and passed to loadRows for StatFs and to the toast, so neither needs to
    // reach composition locals from inside a coroutine.
    val context = LocalContext.current
    // Scope for the cleanup coroutine launched by the dialog's confirm button. It is cancelled
    // when this composable leaves the composition.
    val scope = rememberCoroutineScope()

    // Rows currently on screen, each keyed by a pool key or PREVIEW_ROW_KEY. Only loadRows
    // replaces this list, through rowsOut.
    var poolRows by remember { mutableStateOf<List<CleanRow>>(emptyList()) }
    // Starts true so the spinner shows until the first loadRows call reports false. The reload
    // after a cleanup never sets it back to true, so the old rows stay visible until the new ones
    // arrive.
    var loading by remember { mutableStateOf(true) }
    // Holds row keys, not indices, so a selection survives reordering. loadRows intersects it with
    // the fresh keys after every load.
    var selected by remember { mutableStateOf<Set<String>>(emptySet()) }
    var showConfirmDialog by remember { mutableStateOf(false) }
    // Set for the whole time the delete loop runs, and used by canClean to disable the bottom
    // button so a second cleanup cannot start.
    var cleanupInProgress by remember { mutableStateOf(false) }
    var diskInfo by remember { mutableStateOf<Pair<Long, Long>?>(null) } // (totalBytes, availableBytes)

    // 相册列表 --用于把 albumId 映射到 display name; 若 PhotoLive 还没加载过就拉一次.
    val albums by (photoLiveViewModel?.albums?.collectAsStateWithLifecycle()
        ?: remember { mutableStateOf<List<AlbumItem>>(emptyList()) })

    // Without a PhotoLiveViewModel both albums and items fall back to a remembered empty list. The
    // protected set and albumNames are then empty as well.
    val items by (photoLiveViewModel?.items?.collectAsStateWithLifecycle()
        ?: remember { mutableStateOf<List<PhotoLiveItem>>(emptyList()) })

    // 保护集合: 上传中/排队/失败/已保护 -- 清理时跳过这些文件
    val protectedFilenames = remember(items) {
        // Filenames of items that are protected or still PENDING, QUEUED, UPLOADING or FAILED.
        // Only the plain-pool branch of the cleanup passes this set on; the preview and album
        // branches do not receive it.
        items.asSequence()
            .filter {
                it.isProtected ||
                    it.status == PhotoLiveUploadStatus.PENDING ||
                    it.status == PhotoLiveUploadStatus.QUEUED ||
                    it.status == PhotoLiveUploadStatus.UPLOADING ||
                    it.status == PhotoLiveUploadStatus.FAILED
            }
            .map { it.filename }
            .toSet()
    }

    // Maps album id to name, for example album 7 named "Wedding" gives 7 to "Wedding". Because it
    // is remembered on albums, it changes identity whenever the album list arrives, which restarts
    // the loading effect below.
    val albumNames = remember(albums) { albums.associate { it.id to it.name } }

    // Runs once per entry into the screen. It checks albums as read at first composition, so
    // loadAlbums is requested only when the list was empty at that moment.
    LaunchedEffect(Unit) {
        // 触发相册列表加载(若 VM 有提供)
        if (photoLiveViewModel != null && albums.isEmpty()) {
            photoLiveViewModel.loadAlbums()
        }
    }

    // 重新计算一次性信息: 磁盘总量/可用 + 分群行
    LaunchedEffect(albumNames) {
        // 相册行按相机照片列表计数：先等它从本地缓存恢复（同照片直播页）
        viewModel.ensureCameraPhotosRestored().join()
        // This effect is keyed on albumNames, so it runs again when albums load later; a run still
        // waiting on the restore join is cancelled and replaced. currentSelected is the selection
        // at launch time, and any keys that disappear are dropped.
        loadRows(
            viewModel = viewModel,
            albumNames = albumNames,
            photoLiveViewModel = photoLiveViewModel,
            context = context,
            currentSelected = selected,
            diskInfoOut = { diskInfo = it },
            rowsOut = { poolRows = it },
            loadingOut = { loading = it },
            selectedOut = { selected = it },
        )
    }

    // Sum over every row, including the preview row, which is what the "应用照片缓存" line reports.
    val totalCacheBytes = poolRows.sumOf { it.sizeBytes }
    // Despite its name, this is the used fraction of the whole disk, not of the cache. For
    // example, 128 GB total with 32 GB available gives 1 − 0.25 = 0.75. A zero total yields 0, and
    // coerceIn keeps the bar inside 0..1.
    val cacheFraction = diskInfo?.let { (total, avail) ->
        if (total > 0) 1f - (avail.toFloat() / total.toFloat()) else 0f
    }?.coerceIn(0f, 1f) ?: 0f

    // Rows are filtered by current key membership, so a key whose row has vanished counts toward
    // neither the item count nor the byte total.
    val selectedRows = poolRows.filter { it.key in selected }
    val selectedBytes = selectedRows.sumOf { it.sizeBytes }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .statusBarsPadding(),
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // Header
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White)
                    .padding(horizontal = 8.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .clip(CircleShape)
                        .clickable(onClick = onBack),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Filled.ArrowBack,
                        contentDescription = "返回",
                        modifier = Modifier.size(22.dp),
                        tint = Color(0xFF1C1C1E),
                    )
                }
                Text(
                    text = "缓存管理",
                    modifier = Modifier.padding(start = 4.dp),
                    color = Color(0xFF1C1C1E),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }

            HorizontalDivider(thickness = 0.5.dp, color = Color(0xFFE5E5EA))

            // 手机存储卡
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 14.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text("手机存储", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    Text(
                        text = diskInfo?.let { (total, avail) ->
                            "可用 ${formatBytes(avail)} / ${formatBytes(total)}"
                        } ?: "容量暂不可用",
                        color = Color(0xFF8E8E93),
                        fontSize = 13.sp,
                    )
                }
                // The bar is shown only when StatFs succeeded. With diskInfo null the header reads
                // "容量暂不可用" and the bar is left out.
                if (diskInfo != null) {
                    Spacer(Modifier.height(8.dp))
                    LinearProgressIndicator(
                        progress = { cacheFraction },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(6.dp)
                            .clip(RoundedCornerShape(3.dp)),
                        color = if (cacheFraction >= 0.9f) Color(0xFFFF3B30) else Color(0xFF007AFF),
                        trackColor = Color(0xFFEDEEF0),
                    )
                }
                Spacer(Modifier.height(8.dp))
                Text(
                    text = "应用照片缓存 ${formatBytes(totalCacheBytes)}",
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    text = "清理仅删除本机照片缓存，不影响已上传的照片，请放心清理。",
                    color = Color(0xFF8E8E93),
                    fontSize = 12.sp,
                    lineHeight = 17.sp,
                )
            }

            // 分组列表
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
            ) {
                // Three states: a spinner until the first load finishes, an empty placeholder when
                // loadRows produced no rows, and otherwise the grouped list.
                if (loading) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 40.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(24.dp),
                            color = Color(0xFF007AFF),
                            strokeWidth = 2.dp,
                        )
                    }
                } else if (poolRows.isEmpty()) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 48.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Icon(
                            imageVector = Icons.Filled.FolderOpen,
                            contentDescription = null,
                            modifier = Modifier.size(40.dp),
                            tint = Color(0xFFC8CCD2),
                        )
                        Spacer(Modifier.height(8.dp))
                        Text(
                            text = "暂无缓存照片",
                            color = Color(0xFFBABABA),
                            fontSize = 12.sp,
                        )
                    }
                } else {
                    Text(
                        text = "按分组清理",
                        modifier = Modifier
                            .padding(start = 20.dp, end = 20.dp, bottom = 6.dp),
                        color = Color(0xFF8E8E93),
                        fontSize = 13.sp,
                    )
                    // The list uses a plain loop inside a scrolling Column rather than a lazy
                    // list, so every row is composed each time.
                    for (row in poolRows) {
                        val checked = row.key in selected
                        CleanRowItem(
                            row = row,
                            checked = checked,
                            onToggle = {
                                selected = if (row.key in selected) selected - row.key else selected + row.key
                            },
                        )
                        HorizontalDivider(
                            modifier = Modifier
                                .padding(start = 52.dp),
                            thickness = 0.5.dp,
                            color = Color(0xFFF0F1F3),
                        )
                    }
                    Spacer(Modifier.height(12.dp))
                }
            }

            // 底栏
            val canClean = selectedRows.isNotEmpty() && !cleanupInProgress
            // canClean needs at least one selected row that still exists and no cleanup running.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding(),
                color = Color.White,
                shadowElevation = 8.dp,
            ) {
                Button(
                    onClick = { if (canClean) showConfirmDialog = true },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp, vertical = 12.dp)
                        .height(48.dp),
                    enabled = canClean,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF007AFF),
                        disabledContainerColor = Color(0xFF007AFF).copy(alpha = 0.35f),
                        disabledContentColor = Color.White.copy(alpha = 0.9f),
                    ),
                ) {
                    Text(
                        text = if (selectedRows.isEmpty()) "请选择要清理的分组"
                        else "清理选中 ${selectedRows.size} 项 · 可释放 ${formatBytes(selectedBytes)}",
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }

        // 清理确认弹窗
        if (showConfirmDialog) {
            // The dialog text reads selectedRows and selectedBytes at composition, so it describes
            // exactly the rows the confirm handler will iterate.
            AlertDialog(
                onDismissRequest = { showConfirmDialog = false },
                confirmButton = {
                    TextButton(onClick = {
                        showConfirmDialog = false
                        cleanupInProgress = true
                        // The files are deleted and the groups rescanned off the main thread, so a
                        // large cleanup does not freeze the screen.
                        scope.launch {
                            // Updated inside the IO block and read after it returns. withContext
                            // suspends until the loop finishes, so the read sees the final sum.
                            var totalCleared = 0
                            // The block's value is the number of upload-list entries that
                            // purgeMissingFiles removed, or 0 when there is no PhotoLiveViewModel.
                            val purged = withContext(Dispatchers.IO) {
                                for (row in selectedRows) {
                                    // Rows are routed by key. The preview row is handled first;
                                    // keys where albumIdOf is null go to pool clearing; every
                                    // other key is treated as an album.
                                    val n = when {
                                        row.isPreviewRow -> {
                                            viewModel.clearPreviewCache()
                                            // The count reported for the preview row is the
                                            // photoCount from the last load, not a value returned
                                            // by clearPreviewCache.
                                            row.photoCount
                                        }
                                        // This branch passes the protected filenames and the row's
                                        // legacy flag, so files named in the set are meant to be
                                        // kept while legacy files are included.
                                        PhotoPool.albumIdOf(row.key) == null -> {
                                            val (ok, cnt) = viewModel.clearPoolWithLegacy(
                                                row.key,
                                                row.hasLegacyFiles,
                                                protectedFilenames,
                                            )
                                            // A failed pool clear adds 0 to the total, even if
                                            // some files were already removed.
                                            if (ok) cnt else 0
                                        }
                                        else -> {
                                            // albumIdOf was non-null in the branch test above. If
                                            // it returns null here, continue skips the row and
                                            // adds nothing to the total.
                                            val aid = PhotoPool.albumIdOf(row.key) ?: continue
                                            // Without a PhotoLiveViewModel, album rows are not
                                            // cleared by this screen and add 0 to the total.
                                            photoLiveViewModel?.clearAlbumLocalPhotos(aid, viewModel) ?: 0
                                        }
                                    }
                                    totalCleared += n
                                }
                                // 同步 PhotoLive 列表状态 --本地缺失的文件从上传列表移除
                                photoLiveViewModel?.purgeMissingFiles() ?: 0
                            }
                            // For example, 12 cleared with 3 purged reads "已清理 12 张（上传列表同步移除 3
                            // 项）". The bracketed part appears only when purged is above 0.
                            val msg = buildString {
                                append("已清理 $totalCleared 张")
                                if (purged > 0) {
                                    append("（上传列表同步移除 $purged 项）")
                                }
                            }
                            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()

                            // 刷新
                            selected = emptySet()
                            // The button becomes available again before the reload finishes, while
                            // the list still shows the rows from before the cleanup.
                            cleanupInProgress = false
                            // Disk space and rows are rescanned so the sizes reflect the deleted
                            // files. The state-setting callbacks run inside this IO context.
                            withContext(Dispatchers.IO) { loadRows(
                                viewModel = viewModel,
                                albumNames = albumNames,
                                photoLiveViewModel = photoLiveViewModel,
                                context = context,
                                currentSelected = selected,
                                diskInfoOut = { diskInfo = it },
                                rowsOut = { poolRows = it },
                                loadingOut = { loading = it },
                                selectedOut = { selected = it },
                            ) }
                        }
                    }) { Text("清理") }
                },
                dismissButton = {
                    TextButton(onClick = { showConfirmDialog = false }) { Text("取消") }
                },
                title = { Text("确认清理") },
                text = {
                    Text(
                        text = "将清理以下 ${selectedRows.size} 个分组，约 ${formatBytes(selectedBytes)}。\n\n" +
                            "上传中、排队中和已保护的照片会保留。未上传的照片清理后需要重新导入。\n\n" +
                            "该操作仅删除本机文件，不影响已上传的照片，且不可撤销。",
                        fontSize = 14.sp,
                        lineHeight = 20.sp,
                    )
                },
            )
        }
    }
}

/**
 * Draws one selectable row: a custom checkbox, the name with an optional "已空" tag, a detail line
 * and the formatted size. The whole row toggles selection through onToggle.
 */
@Composable
private fun CleanRowItem(
    row: CleanRow,
    checked: Boolean,
    onToggle: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onToggle)
            .padding(horizontal = 20.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A checked box is filled blue and carries a check icon. An unchecked box gets a grey
        // rounded background drawn through then.
        Box(
            modifier = Modifier
                .size(20.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(if (checked) Color(0xFF007AFF) else Color.Transparent)
                .then(
                    if (!checked) Modifier.background(Color(0xFFE5E5EA), RoundedCornerShape(6.dp))
                    else Modifier,
                ),
            contentAlignment = Alignment.Center,
        ) {
            if (checked) {
                Icon(
                    imageVector = Icons.Filled.Check,
                    contentDescription = "已选中",
                    modifier = Modifier.size(14.dp),
                    tint = Color.White,
                )
            }
        }

        Spacer(Modifier.width(12.dp))

        Column(
            modifier = Modifier.weight(1f),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = row.name,
                    color = Color(0xFF1C1C1E),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                )
                // The "已空" tag is driven only by row.removable being false.
                if (!row.removable) {
                    Spacer(Modifier.width(6.dp))
                    Text(
                        text = "已空",
                        modifier = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .background(Color(0xFFF2F3F5))
                            .padding(horizontal = 5.dp, vertical = 1.dp),
                        color = Color(0xFF999999),
                        fontSize = 10.sp,
                    )
                }
            }
            Spacer(Modifier.height(3.dp))
            // The preview row shows a fixed description. Other rows show the photo count, plus
            // "含旧版遗留" when hasLegacyFiles is true.
            Text(
                text = if (row.isPreviewRow) {
                    "缩略图/补打预览缓存"
                } else {
                    buildString {
                        append("${row.photoCount} 张相机照片")
                        if (row.hasLegacyFiles) {
                            append("    含旧版遗留")
                        }
                    }
                },
                color = Color(0xFF999999),
                fontSize = 11.sp,
                maxLines = 1,
            )
        }

        Spacer(Modifier.width(12.dp))

        Text(
            text = formatBytes(row.sizeBytes),
            color = Color(0xFF999999),
            fontSize = 12.sp,
        )
    }
}

// ====================================================================================
// 数据装载
// ====================================================================================

private fun loadRows(
    viewModel: MainViewModel,
    albumNames: Map<Int, String>,
    photoLiveViewModel: PhotoLiveViewModel?,
    context: Context,
    currentSelected: Set<String>,
    diskInfoOut: (Pair<Long, Long>?) -> Unit,
    rowsOut: (List<CleanRow>) -> Unit,
    loadingOut: (Boolean) -> Unit,
    selectedOut: (Set<String>) -> Unit,
) {
    // 1. 磁盘空间
    val diskInfo = runCatching {
        // StatFs runs on the app's internal files directory, so the totals describe the volume
        // that holds that directory. Any exception makes diskInfo null.
        val dir = context.filesDir
        val stat = StatFs(dir.path)
        stat.totalBytes to stat.availableBytes
    }.getOrNull()
    // Disk info is reported before pools are listed, so the storage card can update even if a
    // later step is slow.
    diskInfoOut(diskInfo)

    // 2. 分组池信息(照片数 + 累计大小)
    val poolInfo: List<PhotoPoolInfo> = viewModel.listPhotoPools(albumNames)

    // 3. 预览缓存 (片数 + KB)
    val previewInfo = viewModel.getPreviewCacheInfo()
    val previewCount = previewInfo.first
    // The second value of the pair is taken as kilobytes, so 2048 becomes 2,097,152 bytes.
    val previewBytes = previewInfo.second * 1024L

    // 4. 合并行: poolInfo 里没有但 PhotoLive albumUsage 有的相册, 也显示出来
    val usage = photoLiveViewModel?.phoneImportUsage() ?: emptyMap()
    // associateBy keeps the last entry when two pools share a key, and it preserves order, which
    // sets the order of the rows built from it.
    val poolMap = poolInfo.associateBy { it.key }
    // Album ids from usage become pool keys, so an album with import usage but no pool entry still
    // gets a row. The set removes duplicates, so an album present in both sources appears only
    // once.
    val keys = (poolMap.keys + usage.keys.map { PhotoPool.albumKey(it) }).toSet()

    // Row order is pool rows first, then usage-only album rows, and finally the preview row when
    // one exists.
    val rows = keys.toList()
        .map { key ->
            val pool = poolMap[key]
            val aid = PhotoPool.albumIdOf(key)
            // Non-album keys have a null aid, so usage normally has no entry for them and they add
            // (0, 0).
            val u = usage[aid] ?: 0 to 0L
            // Counts and sizes from the pool and from usage are added together. For example, a
            // pool with 3 photos and 1,048,576 bytes plus usage of (2, 512,000) gives 5 photos and
            // 1,560,576 bytes.
            CleanRow(
                key = key,
                name = pool?.displayName ?: PhotoPool.displayName(key, albumNames[aid]),
                photoCount = (pool?.photoCount ?: 0) + u.first,
                sizeBytes = (pool?.sizeBytes ?: 0L) + u.second,
                hasLegacyFiles = pool?.hasLegacyFiles ?: false,
            )
        } +
        if (previewCount > 0) {
            // The preview row is added only when previewCount is above 0, even if previewBytes
            // would be nonzero.
            listOf(
                CleanRow(
                    key = PREVIEW_ROW_KEY,
                    name = "预览图缓存",
                    photoCount = previewCount,
                    sizeBytes = previewBytes,
                    isPreviewRow = true,
                ),
            )
        } else emptyList()

    rowsOut(rows)
    // Loading is reported false only after rows are set, so the empty placeholder never flashes
    // before the rows arrive.
    loadingOut(false)

    // 只保留仍存在于新列表中的选中项
    selectedOut(currentSelected.intersect(rows.map { it.key }.toSet()))
}

/**
 * A key that is not a pool key. The cleanup loop sends it only to the preview branch, because
 * isPreviewRow is checked first.
 */
private const val PREVIEW_ROW_KEY = "__preview_cache__"

/** 字节数 → 可读大小（B/KB/MB/GB）。 */
private fun formatBytes(bytes: Long): String = when {
    // Values below 1024, including negatives, print as whole bytes, for example 512 gives "512 B".
    bytes < 1024L -> "$bytes B"
    // Locale.US always uses a dot as the decimal separator. Java's formatter rounds half up, so
    // 1536 bytes (1.5 KB) prints as "2 KB".
    bytes < 1024L * 1024 -> String.format(java.util.Locale.US, "%.0f KB", bytes / 1024.0)
    // One decimal place, for example 5,242,880 bytes prints as "5.0 MB". From 1024³ bytes upward
    // the GB branch uses two decimals.
    bytes < 1024L * 1024 * 1024 -> String.format(java.util.Locale.US, "%.1f MB", bytes / 1024.0 / 1024.0)
    else -> String.format(java.util.Locale.US, "%.2f GB", bytes / 1024.0 / 1024.0 / 1024.0)
}
