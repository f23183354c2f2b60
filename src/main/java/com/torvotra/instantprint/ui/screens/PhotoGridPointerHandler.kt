package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.torvotra.instantprint.data.remote.AlbumPhoto

/**
 * 相册管理网格的拖动连选：多选模式下长按一张照片后拖动，经过的照片一起选中；
 * 若从已选中的照片开始拖，则一路取消选中（[dragToSelect] 记录本次方向）。
 */
internal class PhotoGridPointerHandler(
    private val selectionMode: MutableState<Boolean>,
    private val gridState: LazyGridState,
    private val displayList: List<AlbumPhoto>,
    private val selectedIds: MutableState<Set<Long>>,
    private val dragToSelect: MutableState<Boolean>,
    private val isDragging: MutableState<Boolean>,
) : PointerInputEventHandler {

    private fun photoIdAt(point: Offset): Long? =
        gridState.layoutInfo.visibleItemsInfo.firstOrNull { info ->
            point.x >= info.offset.x && point.x < info.offset.x + info.size.width &&
                point.y >= info.offset.y && point.y < info.offset.y + info.size.height
        }?.key as? Long

    private fun apply(id: Long?) {
        if (id == null || displayList.none { it.id == id }) return
        selectedIds.value = if (dragToSelect.value) selectedIds.value + id else selectedIds.value - id
    }

    override suspend fun PointerInputScope.invoke() {
        if (!selectionMode.value) return
        detectDragGesturesAfterLongPress(
            onDragStart = { start ->
                val id = photoIdAt(start)
                dragToSelect.value = id == null || id !in selectedIds.value
                isDragging.value = true
                apply(id)
            },
            onDragEnd = { isDragging.value = false },
            onDragCancel = { isDragging.value = false },
        ) { change, _ ->
            change.consume()
            apply(photoIdAt(change.position))
        }
    }
}
