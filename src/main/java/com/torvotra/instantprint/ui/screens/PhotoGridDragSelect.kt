package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.min

/**
 * Drag-to-select: a press on a visible cell selects (or deselects, if it starts on a selected cell)
 * every cell the finger passes over until the pointer is released. While the finger, once moved past
 * touch slop, sits near the top or bottom edge, the grid auto-scrolls.
 */
internal suspend fun AwaitPointerEventScope.photoGridDragSelect(
    gridScope: CoroutineScope,
    gridState: LazyGridState,
    cellRects: HashMap<String, Rect>,
    gridWindowOrigin: FloatArray,
    selectedIdsState: State<Set<String>>,
    onSelectState: State<(Set<String>) -> Unit>
) {
    // The Initial pass sees the press before the grid's children do. Already-consumed presses
    // still start a drag.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    val height = size.height
    var lastPos = down.position
    var moved = false
    // Cell rects are stored in window coordinates, so the local pointer is shifted by the grid's
    // window origin.
    val here = windowPoint(gridWindowOrigin, lastPos)
    val startId = visibleRects(gridState, cellRects).entries
        .firstOrNull { (_, rect) -> rect.contains(here) }?.key
        ?: return // not over a cell — leave the gesture to others
    // Over a cell — claim it so the grid won't scroll.
    down.consume()
    // This running copy lets successive updates build on each other without waiting for
    // selectedIdsState to catch up.
    var selection: Set<String> = selectedIdsState.value
    // The whole drag only adds or only removes, decided by the start cell.
    val adding = startId !in selection
    // Passing the same point twice marks the start cell right away.
    selection = applyPath(height, adding, selection, onSelectState, gridState, cellRects, gridWindowOrigin, lastPos, lastPos)
    // Edge band: 48dp, but at most a third of the height so the bands never overlap. At least 1px
    // keeps the division below finite.
    val slopRect = min(48.dp.toPx(), height / 3f).coerceAtLeast(1f)
    val autoSpeed = 12.dp.toPx()
    // Runs in gridScope because delay and scrollBy can't be called from the pointer scope.
    val autoScroll = gridScope.launch {
        while (isActive) {
            delay(16)
            // No auto-scroll until past touch slop, so a press near an edge doesn't scroll.
            if (!moved) continue
            val p = lastPos
            // Positive inside the bottom band, negative inside the top band, zero between. With
            // height 600 and band 132, y 560 gives 92.
            val v = (if (p.y > height - slopRect) p.y - (height - slopRect) else 0f) -
                (if (p.y < slopRect) slopRect - p.y else 0f)
            if (v != 0f) {
                val lin = if (v < 0f) -1 else 1
                // Factor 0.25 at the band's inner edge, capped at 1.25. For v 92 it is about 0.95.
                val fp = ((abs(v) / slopRect) + 0.25f).coerceAtMost(1.25f)
                gridState.scrollBy(autoSpeed * lin * fp)
                // Scrolling moves cells under a still finger, so the same point is re-applied.
                selection = applyPath(height, adding, selection, onSelectState, gridState, cellRects, gridWindowOrigin, p, p)
            }
        }
    }
    try {
        while (true) {
            val event = awaitPointerEvent(PointerEventPass.Initial)
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            change.consume()
            if (change.position != lastPos) {
                // Sampling the segment from the last position keeps fast moves from skipping
                // cells.
                selection = applyPath(height, adding, selection, onSelectState, gridState, cellRects, gridWindowOrigin, lastPos, change.position)
                lastPos = change.position
            }
            if (!change.pressed) break
            if (!moved) moved = (lastPos - down.position).getDistance() > viewConfiguration.touchSlop
        }
    } finally {
        // Stops auto-scroll on release or when the gesture is cancelled.
        autoScroll.cancel()
    }
}

/**
 * Only visible items count, so rects left by scrolled-away cells can't match.
 */
private fun visibleRects(gridState: LazyGridState, cellRects: HashMap<String, Rect>): Map<String, Rect> =
    gridState.layoutInfo.visibleItemsInfo.mapNotNull { info ->
        val id = info.key as? String ?: return@mapNotNull null
        cellRects[id]?.let { id to it }
    }.toMap()

private fun windowPoint(gridWindowOrigin: FloatArray, local: Offset): Offset =
    Offset(gridWindowOrigin[0] + local.x, gridWindowOrigin[1] + local.y)

/**
 * Sets every visible cell hit along the sampled segment from `from` to `to` to [adding]. Returns the
 * new selection for the caller's running state, or [base] unchanged when nothing changed.
 */
internal fun applyPath(
    height: Int,
    adding: Boolean,
    base: Set<String>,
    onSelectState: State<(Set<String>) -> Unit>,
    gridState: LazyGridState,
    cellRects: HashMap<String, Rect>,
    gridWindowOrigin: FloatArray,
    from: Offset,
    to: Offset
): Set<String> {
    val rects = visibleRects(gridState, cellRects)

    // Clamp y to the grid's own vertical span.
    val zone = (height - 1).coerceAtLeast(0).toFloat()
    // Clamping keeps a finger dragged past the grid on the edge row.
    val p1 = windowPoint(gridWindowOrigin, Offset(from.x, from.y.coerceIn(0f, zone)))
    val p2 = windowPoint(gridWindowOrigin, Offset(to.x, to.y.coerceIn(0f, zone)))
    val minCell = rects.values.minOfOrNull { min(it.width, it.height) } ?: 32f
    // A fifth of the smallest cell so no cell is jumped over. With 100px cells and a 250px move,
    // that is 13 steps.
    val stride = (minCell / 5f).coerceAtLeast(1f)
    val d = (p2 - p1).getDistance()
    // At least 1, which keeps the division below valid when from equals to.
    val steps = ceil(d / stride).toInt().coerceAtLeast(1)
    val hit = LinkedHashSet<String>()
    for (i in 0..steps) {
        val t = i.toFloat() / steps
        val pt = p1 + (p2 - p1) * t
        rects.entries.firstOrNull { (_, rect) -> rect.contains(pt) }?.let { hit.add(it.key) }
    }
    if (hit.isEmpty()) return base
    val next = if (adding) base + hit else base - hit
    // The callback is skipped when the selection didn't change.
    if (next == base) return base
    onSelectState.value(next)
    return next
}
