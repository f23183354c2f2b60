/*
 * Builds a pointer-input block that sums horizontal drag and switches the main tab as soon as the
 * sum passes 60 dp either way. A rightward drag goes to the previous index and a leftward drag
 * goes to the next.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

/**
 * 监听横向手势，实现左右切换主导航页
 */
internal fun createMainTabSwipeHandler(
    density: Density,
    currentIndex: () -> Int,
    switchTo: (Int) -> Unit
): suspend PointerInputScope.() -> Unit {
    return {
        var totalDrag = 0f
        // 阈值
        val dragThreshold = with(density) { 60.dp.toPx() }

        detectHorizontalDragGestures(
            onDragEnd = { totalDrag = 0f },
            onDragCancel = { totalDrag = 0f },
            onHorizontalDrag = { _, dragAmount ->
                totalDrag += dragAmount
                if (totalDrag > dragThreshold) {
                    // 向右滑 = 上一页
                    switchTo(currentIndex() - 1)
                    // Resetting lets one long drag switch more than once: about 130 dp to the
                    // right steps back twice.
                    totalDrag = 0f
                } else if (totalDrag < -dragThreshold) {
                    // 向左滑 = 下一页
                    switchTo(currentIndex() + 1)
                    totalDrag = 0f
                }
            }
        )
    }
}
