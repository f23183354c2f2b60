/*
 * Groups imported photos into one-minute buckets and shows them in two ways: a compact card with
 * one horizontally scrolling row per minute, and a full-page grid with a header per minute. Both
 * views draw each photo through ImportThumb. ImportThumb decodes local files on the IO dispatcher,
 * behind a four-permit semaphore, into a shared LRU cache sized in bytes. An optional remote
 * bitmap fades in on top of the local one. The decode size comes from the display size, clamped
 * and rounded up to fixed steps, so cache keys stay stable when the layout changes slightly.
 */
package com.torvotra.instantprint.ui.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.util.Base64
import android.util.LruCache
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvotra.instantprint.data.model.CameraPhoto
import com.torvotra.instantprint.data.model.PhotoSource
import com.torvotra.instantprint.ui.ShimmerPulse
import com.torvotra.instantprint.ui.theme.TextHint
import com.torvotra.instantprint.ui.theme.TextSecondary
import com.torvotra.instantprint.util.AppWindow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// ── 导入时间轴（卡片 + 相册页）────────────────────────────

internal data class PrintImportGroup(
    val bucketStart: Long,
    val label: String,
    val photos: List<CameraPhoto>,
)

/**
 * Both formatters take the default locale and time zone when they are created, so labels show
 * local wall-clock time for the bucket's start.
 */
private val minuteLabelFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
/**
 * Adds month and day, so groups from different days can be told apart in the full-page grid; the
 * card rows show only HH:mm.
 */
private val galleryLabelFormat = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())

/** 图片路径 → 宽高比缓存。 */
internal val importStripAspectCache = HashMap<String, Float>()

/**
 * 应用级 LRU 缩略图缓存（按字节计，16MB）：跨重组复用解码结果；
 * 本地图的键含 path + mtime + targetPx，文件变更或尺寸变化即自然失效。
 */
private val importThumbCache = object : LruCache<String, Bitmap>(16 * 1024 * 1024) {
    /**
     * Measures entries in bytes through byteCount, so the 16MB passed to the constructor limits
     * pixel memory rather than the number of entries.
     */
    override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
}

/** 限制同时进行的本地缩略图解码数。 */
internal val importThumbDecodeGate = Semaphore(4)

/**
 * Each timed photo falls into bucket t / 60000. Photos are sorted newest first inside a bucket,
 * and buckets are sorted newest first. All untimed photos are appended as one last group with
 * bucketStart 0. Example: 120_500 and 179_999 both fall into bucket 2 (start 120_000), while
 * 180_000 goes into bucket 3 and is listed before them. The result is empty only when the input is
 * empty.
 */
internal fun groupPrintPhotosByMinute(photos: List<CameraPhoto>): List<PrintImportGroup> {
    if (photos.isEmpty()) return emptyList()
    // resolveTakenTime may read the file system, so each photo is resolved once and the pair is
    // reused by both the timed filter and the untimed filter.
    val withTime = photos.map { it to resolveTakenTime(it) }
    return withTime
        .filter { it.second > 0L }
        .groupBy { (_, t) -> t / 60_000L }
        .map { (minuteBucket, pairs) ->
            val bucketStart = minuteBucket * 60_000L
            PrintImportGroup(
                bucketStart = bucketStart,
                label = minuteLabelFormat.format(Date(bucketStart)),
                photos = pairs
                    .sortedByDescending { it.second }
                    .map { it.first },
            )
        }
        .sortedByDescending { it.bucketStart }
        .let { groups ->
            val untimed = withTime.filter { (_, t) -> t <= 0L }.map { it.first }
            // The untimed group goes last, after the sort, so it never gets in between the
            // time-ordered groups.
            if (untimed.isEmpty()) groups
            else groups + PrintImportGroup(0L, "未知时间", untimed)
        }
}

/**
 * Uses dateTaken when it is positive, otherwise the original file's modification time; a result of
 * 0 means the time is unknown. lastModified returns 0 for a missing file, and runCatching turns
 * any thrown exception into 0 as well.
 */
private fun resolveTakenTime(photo: CameraPhoto): Long {
    if (photo.dateTaken > 0L) return photo.dateTaken
    photo.originalPath?.takeIf { it.isNotBlank() }?.let { path ->
        val lm = runCatching { File(path).lastModified() }.getOrDefault(0L)
        if (lm > 0L) return lm
    }
    return 0L
}

/** 导入时间轴卡片：按分钟分组，每组一行横向滚动，右侧按钮查看全部。 */
@Composable
fun PrintImportTimelineCard(
    photos: List<CameraPhoto>,
    onViewAll: () -> Unit,
    onPhotoClick: (CameraPhoto) -> Unit,
) {
    // The grouping runs again only when photos is not equal to the list from the previous
    // composition.
    val groups = remember(photos) { groupPrintPhotosByMinute(photos) }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White.copy(alpha = 0.88f)),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
    ) {
        Row(
            modifier = Modifier.padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // 多行堆叠：分钟组 = 行，组内照片横向滚动；纵向可滚动展示全部时间分组
            Box(modifier = Modifier.weight(1f)) {
                // The height is capped at 102dp. A row is about 58dp (a 48dp thumbnail plus 5dp of
                // padding above and below), so roughly one and a half rows are visible and the
                // rest scrolls.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 102.dp)
                        .verticalScroll(rememberScrollState()),
                ) {
                    // Dividers go only between groups, never above the first one.
                    groups.forEachIndexed { gi, group ->
                        if (gi > 0) {
                            // Dividers are only 0.5dp thick, so they add almost no height against
                            // the 102dp cap.
                            HorizontalDivider(
                                thickness = 0.5.dp,
                                color = Color(0xFFF0F1F3),
                                modifier = Modifier.padding(horizontal = 10.dp),
                            )
                        }
                        // Each group is a full row; with many groups the column just grows and
                        // scrolls inside the cap.
                        ImportGroupRow(group, onPhotoClick)
                    }
                }
                // 右侧渐变 + 查看全部按钮，浮在列表右缘
                Box(modifier = Modifier.matchParentSize()) {
                    // This 44dp gradient is as wide as the 44dp end padding in ImportGroupRow, so
                    // the last thumbnail can scroll fully clear of the fade and the button.
                    Box(
                        modifier = Modifier
                            .align(Alignment.CenterEnd)
                            .fillMaxHeight()
                            .width(44.dp)
                            .background(
                                Brush.horizontalGradient(
                                    listOf(
                                        Color.Transparent,
                                        Color.White.copy(alpha = 0.75f),
                                        Color.White,
                                    ),
                                ),
                            ),
                    )
                    // Declared after the gradient, so it is drawn on top of it. Because it sits in
                    // a matchParentSize box, it does not change the card's measured height.
                    Surface(
                        onClick = onViewAll,
                        shape = CircleShape,
                        color = Color.White.copy(alpha = 0.92f),
                        border = BorderStroke(0.5.dp, Color(0xFFE6E8EB)),
                        modifier = Modifier
                            .align(Alignment.CenterEnd)
                            .padding(end = 8.dp)
                            .size(28.dp),
                    ) {
                        // The icon is decorative (null description); only the Surface itself is
                        // clickable.
                        Icon(
                            Icons.Default.MoreHoriz,
                            null,
                            Modifier.padding(5.dp),
                            tint = TextSecondary,
                        )
                    }
                }
            }
        }
    }
}

/** 多行模式的一行：分钟标签 + 组内照片横向滚动。 */
@Composable
private fun ImportGroupRow(
    group: PrintImportGroup,
    onPhotoClick: (CameraPhoto) -> Unit,
) {
    // One row holds a fixed-width label column and a scrolling strip of thumbnails.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A fixed 48dp width lines the strips up vertically across all groups.
        Column(
            modifier = Modifier.width(48.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The label comes from minuteLabelFormat, or is the unknown-time text for the untimed
            // group.
            Text(
                text = group.label,
                fontSize = 10.sp,
                color = TextSecondary,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
            // Shows the group's photo count.
            Text(
                text = "${group.photos.size}张",
                fontSize = 9.sp,
                color = TextHint,
                maxLines = 1,
            )
        }
        // 右缘预留查看按钮的避让区
        LazyRow(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(start = 4.dp, end = 44.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // LazyRow needs keys that are unique within the row, so photo ids must not repeat
            // inside one group.
            itemsIndexed(group.photos, key = { _, p -> p.id }) { _, photo ->
                ImportThumb(
                    photo = photo,
                    size = 48.dp,
                    onClick = { onPhotoClick(photo) },
                )
            }
        }
    }
}

/** 相册全页面：按分钟分组平铺为网格。 */
@Composable
fun PrintImportGalleryPage(
    photos: List<CameraPhoto>,
    onBack: () -> Unit,
    onPhotoClick: (CameraPhoto) -> Unit,
) {
    // Uses the same grouping as the card, so the page and the card show identical buckets and
    // order.
    val groups = remember(photos) { groupPrintPhotosByMinute(photos) }
    // The scroll position lives in remembered state and survives recomposition.
    val gridState = rememberLazyGridState()

    // A white background fills the whole page behind the top bar and the grid.
    Box(modifier = Modifier.fillMaxSize().background(Color.White)) {
        // The top bar keeps its natural height and the content below takes the rest through
        // weight(1f).
        Column(modifier = Modifier.fillMaxSize()) {
            // 顶栏
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White)
                    .padding(horizontal = 8.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Navigation is left entirely to the caller's onBack.
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
                }
                Text(
                    text = "按时间查看",
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = Color.Black,
                )
                Spacer(Modifier.width(8.dp))
                // Counts every photo passed in, untimed ones included.
                Text(
                    text = "共 ${photos.size} 张",
                    fontSize = 12.sp,
                    color = TextSecondary,
                )
            }

            // groupPrintPhotosByMinute keeps untimed photos, so this empty state appears only when
            // photos itself is empty.
            if (groups.isEmpty()) {
                // weight(1f) lets the empty state fill the space under the top bar and center its
                // content.
                Box(
                    modifier = Modifier.weight(1f).fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Icon(
                            Icons.Default.PhotoCamera,
                            null,
                            modifier = Modifier.size(56.dp),
                            tint = TextHint,
                        )
                        Spacer(Modifier.height(12.dp))
                        Text("还没有导入的照片", fontSize = 14.sp, color = TextHint)
                    }
                }
            } else {
                // thumbTargetPx assumes this same 12dp side padding, the same 6dp spacing and
                // gridColumns(screenWidthDp). If any of them changes, the estimated decode size
                // stops matching the real cell width.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(AppWindow.gridColumns()),
                    state = gridState,
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    modifier = Modifier.fillMaxWidth().weight(1f),
                ) {
                    // Each group adds one full-width header item and then its photos, so headers
                    // break the grid into per-minute sections.
                    groups.forEach { group ->
                        item(
                            span = { GridItemSpan(maxLineSpan) },
                            key = "header_${group.bucketStart}",
                        ) {
                            // The label goes through galleryGroupLabel, so the untimed group shows
                            // its fixed text instead of a formatted epoch time.
                            Text(
                                text = "${galleryGroupLabel(group)} · ${group.photos.size} 张",
                                fontSize = 12.sp,
                                color = TextSecondary,
                                fontWeight = FontWeight.SemiBold,
                                modifier = Modifier.padding(top = 6.dp, bottom = 2.dp),
                            )
                        }
                        // Keys must be unique across the whole grid. Putting bucketStart before
                        // the id keeps them distinct across groups, and the header_ prefix keeps
                        // headers apart from photos.
                        items(group.photos, key = { photo -> "${group.bucketStart}_${photo.id}" }) { photo ->
                            ImportThumb(
                                photo = photo,
                                size = 0.dp,
                                onClick = { onPhotoClick(photo) },
                            )
                        }
                    }
                }
            }
        }

    }
}

/**
 * bucketStart 0 marks the untimed group built in groupPrintPhotosByMinute.
 */
private fun galleryGroupLabel(group: PrintImportGroup): String {
    if (group.bucketStart <= 0L) return "未知时间"
    return galleryLabelFormat.format(Date(group.bucketStart))
}

/**
 * Shows the local thumbnail and, over it, a remote image when one is available. Only
 * COMPUTER-source photos decode Base64 or call onNeedRemote, but a remoteBitmap passed in is shown
 * for any source. With size 0.dp the thumbnail fills its parent and the decode size is estimated
 * from the grid.
 */
@Composable
fun ImportThumb(
    photo: CameraPhoto,
    size: Dp,
    onClick: () -> Unit,
    cornerRadius: Dp = 8.dp,
    onLongClick: (() -> Unit)? = null,
    /** 远端照片的 Base64 缩略图；与本地缩略图分开缓存，按 photo.id 区分。 */
    remoteImageBase64: String? = null,
    /** 调用方已解码好的远程 Bitmap；非空且未回收时优先显示。 */
    remoteBitmap: android.graphics.Bitmap? = null,
    /** 远程照片缺数据时调用；调用方负责拉取并在下次重组传入 base64 或 bitmap。 */
    onNeedRemote: (() -> Unit)? = null,
    /** 无图时画 shimmer 占位，否则显示图标。 */
    showShimmer: Boolean = false,
) {
    // Gates both remote effects; other sources never decode Base64 and never request remote data.
    val isComputer = photo.source == PhotoSource.COMPUTER
    // Prefers the thumbnail path and falls back to the original; a blank string counts as missing.
    val previewPath = photo.thumbnailPath?.takeIf { it.isNotBlank() }
        ?: photo.originalPath?.takeIf { it.isNotBlank() }
    // 解码目标 = 显示像素量化到固定档位，避免尺寸微变导致缓存失效、反复解码。
    val density = LocalDensity.current
    val configuration = LocalConfiguration.current
    val screenWidthDp = configuration.screenWidthDp
    // Example: a 48dp card thumbnail at density 3 gives 144px, which is rounded up to 256.
    val targetPx = remember(size, density, screenWidthDp) {
        quantizeThumbPx(thumbTargetPx(density, size, screenWidthDp))
    }
    // New keys create a fresh null state, so a bitmap from the previous photo or size is never
    // shown for the new one.
    val thumbBmp = remember(photo.id, previewPath, targetPx) {
        mutableStateOf<android.graphics.Bitmap?>(null)
    }
    // Only the length of the Base64 string is used as a key, so the remote decode restarts when
    // the length changes, including going from null to present.
    val remoteBase64Key = remoteImageBase64?.length ?: 0
    val internalRemoteBmp = remember(photo.id, remoteBase64Key, targetPx) {
        mutableStateOf<android.graphics.Bitmap?>(null)
    }
    // 本地缩略图：经并发闸门在 IO 线程解码；首次失败时稍等再试一次。
    LaunchedEffect(photo.id, previewPath, targetPx) {
        val path = previewPath
        if (path.isNullOrBlank()) {
            thumbBmp.value = null
            return@LaunchedEffect
        }
        // A null result is not cached by decodeImportThumb, so the single retry after 300ms reads
        // the file again. The second result is stored even if it is null.
        val first = decodeLocalOnce(path, targetPx)
        if (first != null) {
            thumbBmp.value = first
            return@LaunchedEffect
        }
        delay(300L)
        thumbBmp.value = decodeLocalOnce(path, targetPx)
    }
    // Decodes on IO; the result is cached by photo id and targetPx, not by the Base64 content.
    LaunchedEffect(photo.id, remoteBase64Key, targetPx) {
        if (!isComputer) return@LaunchedEffect
        val b64 = remoteImageBase64
        if (b64.isNullOrBlank()) return@LaunchedEffect
        internalRemoteBmp.value = withContext(Dispatchers.IO) {
            decodeImportThumbBase64(photo.id, b64, targetPx)
        }
    }
    // Asks the caller once per key change, only when both remote inputs are missing. remoteBitmap
    // is not a key, so a bitmap arriving later does not start the effect again.
    LaunchedEffect(photo.id, remoteBase64Key, isComputer) {
        if (!isComputer) return@LaunchedEffect
        if (remoteBitmap == null && remoteImageBase64.isNullOrBlank()) {
            onNeedRemote?.invoke()
        }
    }
    // A bitmap supplied by the caller wins over the one decoded here; a recycled caller bitmap
    // falls back to the internal one.
    val displayRemote = remoteBitmap?.takeIf { !it.isRecycled }
        ?: internalRemoteBmp.value
    // 远程图淡入，叠在本地图之上。
    val remoteAlpha by animateFloatAsState(
        targetValue = if (displayRemote != null) 1f else 0f,
        animationSpec = tween(240),
        label = "importThumbRemoteFade",
    )
    // 显式尺寸时用 size，否则由外层测量（fillMaxSize）。
    val clickModifier = (if (size > 0.dp) Modifier.size(size) else Modifier.fillMaxSize())
        .clip(RoundedCornerShape(cornerRadius))
        .background(Color(0xFFEDEEF1))
        .combinedClickable(
            onLongClick = onLongClick,
            onClick = onClick,
        )
    // The Box stacks its children: local image, then remote image, then the placeholder when
    // neither exists.
    Box(
        modifier = clickModifier,
        contentAlignment = Alignment.Center,
    ) {
        // A recycled bitmap cannot be drawn, so it is treated as absent here.
        val localImg = thumbBmp.value?.takeIf { !it.isRecycled }
        val remoteImg = displayRemote?.takeIf { !it.isRecycled }
        if (localImg != null) {
            Image(
                bitmap = localImg.asImageBitmap(),
                contentDescription = photo.name,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
        if (remoteImg != null) {
            Image(
                bitmap = remoteImg.asImageBitmap(),
                contentDescription = photo.name,
                modifier = Modifier.fillMaxSize().alpha(remoteAlpha),
                contentScale = ContentScale.Crop,
            )
        }
        // The placeholder appears only when no image is drawable; showShimmer chooses between the
        // pulse and the source icon.
        if (localImg == null && remoteImg == null) {
            if (showShimmer) {
                ShimmerPulse(
                    Modifier.fillMaxSize(),
                    RoundedCornerShape(cornerRadius),
                )
            } else {
                // The icon shows the source: a computer for COMPUTER photos, a camera otherwise.
                val icon = when {
                    isComputer -> Icons.Default.Computer
                    else -> Icons.Default.PhotoCamera
                }
                Icon(icon, null, modifier = Modifier.size(20.dp), tint = TextHint)
            }
        }
    }
}

/** 把 Base64 缩略图解码为 Bitmap，按 photoId + targetPx 缓存。 */
internal fun decodeImportThumbBase64(photoId: String, base64: String, targetPx: Int): Bitmap? {
    // The key ignores the Base64 content, so a later call with the same id and size returns the
    // cached bitmap, even if the data differs.
    val cacheKey = "b64_${photoId}_$targetPx"
    importThumbCache.get(cacheKey)?.let { return it }
    return try {
        // Invalid Base64 throws IllegalArgumentException, which is caught below and returns null.
        val bytes = android.util.Base64.decode(base64, android.util.Base64.DEFAULT)
        // 只读尺寸 → 算 inSampleSize → 真解码，避免直接按原图尺寸解码占内存。
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds only outWidth and outHeight are filled in. For bytes that cannot
        // be decoded they stay non-positive, the sample becomes 1, and the real decode returns
        // null without caching anything.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        val sample = calculateSampleSize(bounds.outWidth, bounds.outHeight, targetPx)
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts) ?: return null
        importThumbCache.put(cacheKey, bmp)
        bmp
    } catch (_: Exception) { null }
}

/**
 * 显示尺寸（dp）换算为设备像素并夹到 [128, 1024]；
 * size 不大于 0 时按窗口宽与网格列数估算格宽。
 */
private fun thumbTargetPx(density: Density, size: Dp, screenWidthDp: Int): Int {
    // Example with 360dp width and 3 columns: (360 - 24) / 3 = 112 by integer division, minus 6
    // gives 106dp. At density 2.75 that is 291px, which quantizes to 512.
    val dp = if (size <= 0.dp) {
        // fillMaxSize 的网格格子：窗口宽减去外边距后按列数整除，再减去间距。
        (screenWidthDp - 24) / AppWindow.gridColumns(screenWidthDp) - 6f
    } else size.value
    val raw = (dp * density.density).toInt()
    // Clamping comes before quantizing, so every value reaching quantizeThumbPx is already between
    // 128 and 1024.
    return raw.coerceIn(128, 1024)
}

/** 缩略图向上取整到档位，避免 128↔256 等微小尺寸差导致重复解码。 */
private fun quantizeThumbPx(px: Int): Int = when {
    px <= 128 -> 128
    px <= 256 -> 256
    px <= 512 -> 512
    else -> 1024
}

/** 按短边不小于 [targetPx] 取最大的 2 的幂作为降采样倍数。 */
private fun calculateSampleSize(width: Int, height: Int, targetPx: Int): Int {
    // Example with 4000x3000 and target 512: the short side 3000 allows 3000/2 = 1500 and 3000/4 =
    // 750, but stops at 3000/8 = 375, so sample = 4 and the short side decodes at 750.
    // Non-positive dimensions keep the sample at 1.
    var sample = 1
    if (width > 0 && height > 0) {
        val min = minOf(width, height)
        while (min / (sample * 2) >= targetPx) {
            sample *= 2
        }
    }
    return sample
}

/**
 * 解码本地缩略图（IO），目标边长 [targetPx]，并按 EXIF 方向旋转。
 * 缓存键含文件 mtime，文件变更后自然失效。
 */
internal fun decodeImportThumb(filePath: String, targetPx: Int): Bitmap? {
    // A missing file gives mtime 0 and still builds a key; the bounds check below then returns
    // null.
    if (filePath.isEmpty()) return null
    val mtime = try {
        File(filePath).lastModified()
    } catch (_: Exception) {
        0L
    }
    val cacheKey = "${filePath}_${mtime}_$targetPx"
    importThumbCache.get(cacheKey)?.let { return it }
    return try {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(filePath, bounds)
        // Returns null without caching for files that cannot be read or are not images, so
        // ImportThumb's retry really does try again.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        val sample = calculateSampleSize(bounds.outWidth, bounds.outHeight, targetPx)
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        var bmp = BitmapFactory.decodeFile(filePath, opts) ?: return null
        // EXIF 旋转：按 Orientation 补正显示方向。
        try {
            // Only the three pure rotations are applied; other orientation values leave the bitmap
            // as it is stored.
            val degrees = when (ExifInterface(filePath)
                .getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL,
                )) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
            if (degrees != 0f) {
                val m = Matrix().apply { postRotate(degrees) }
                // createBitmap may return the same instance, so the source is recycled only when a
                // new bitmap was actually made.
                val rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
                if (rotated != bmp) bmp.recycle()
                bmp = rotated
            }
        } catch (_: Exception) {
        }
        // Stored even when the EXIF read failed, in that case unrotated. A rewritten file gets a
        // new mtime, so its old entry is no longer reachable and ages out of the LRU.
        importThumbCache.put(cacheKey, bmp)
        bmp
    } catch (_: Exception) { null }
}

/** 清空应用级缩略图 LRU 缓存。 */
internal fun trimImportThumbCache() {
    // Empties the cache; bitmaps that composables already hold in their state stay referenced
    // there.
    importThumbCache.evictAll()
}

/**
 * 只读图片的真实宽高比（不解码像素），按 EXIF 方向交换宽高。
 * 返回宽比高；失败返回 null。
 */
internal fun probeImportAspect(filePath: String?): Float? {
    // Reads only headers, so it is cheap enough to call for many files. Null or blank paths return
    // null.
    if (filePath.isNullOrBlank()) return null
    try {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(filePath, opts)
        val rawW = opts.outWidth
        val rawH = opts.outHeight
        if (rawW <= 0 || rawH <= 0) return null
        val orientation = ExifInterface(filePath).getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL,
        )
        // These four orientations swap the axes. Example: 4000x3000 with ROTATE_90 gives 3000 /
        // 4000 = 0.75.
        val swapped = orientation == ExifInterface.ORIENTATION_ROTATE_90 ||
            orientation == ExifInterface.ORIENTATION_ROTATE_270 ||
            orientation == ExifInterface.ORIENTATION_TRANSPOSE ||
            orientation == ExifInterface.ORIENTATION_TRANSVERSE
        val w = if (swapped) rawH else rawW
        val h = if (swapped) rawW else rawH
        return w.toFloat() / h.toFloat()
    } catch (_: Exception) {
    }
    return null
}

/**
 * Switches to IO first, then waits for one of the 4 permits, so waiting never blocks the main
 * thread. acquire sits outside try, so cancellation while waiting never releases a permit that was
 * not taken, and finally returns the permit even when the decode throws.
 */
private suspend fun decodeLocalOnce(path: String, targetPx: Int): Bitmap? {
    return withContext(Dispatchers.IO) {
        val sem = importThumbDecodeGate
        sem.acquire()
        try {
            decodeImportThumb(path, targetPx)
        } finally {
            sem.release()
        }
    }
}
