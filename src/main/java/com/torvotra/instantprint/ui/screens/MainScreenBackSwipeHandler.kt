/*
 * Builds a pointer-input block that adds up horizontal and vertical travel during a horizontal
 * drag and, on release, treats a mostly rightward drag longer than 40 dp as a back gesture. On a
 * showcase sub page it asks the controller to go back; otherwise it clears the current web page
 * and opens the user drawer.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import kotlin.math.abs

/**
 * 向右滑，关闭子页或回到侧边栏。
 */
internal fun createMainBackSwipeHandler(
    showcaseSubPage: Boolean,
    showcaseController: ShowcaseWebController?,
    onSetCurrentWebPage: (String?) -> Unit,
    onSetShowUserDrawer: (Boolean) -> Unit
): suspend PointerInputScope.() -> Unit {
    return {
        var totalX = 0f
        var totalY = 0f
        // 竖向位移占优时不视为返回手势
        var verticalDominant = false
        // Converted once with the pointer scope's density, so the threshold is in pixels like the
        // drag amounts.
        val edgeThreshold = with(this) { 40.dp.toPx() }
        detectHorizontalDragGestures(
            onDragStart = {
                totalX = 0f
                totalY = 0f
                verticalDominant = false
            },
            onDragEnd = {
                if (!verticalDominant && totalX > edgeThreshold) {
                    // A leftward drag leaves totalX negative and never gets here.
                    if (showcaseSubPage) {
                        showcaseController?.goBack()
                    } else {
                        onSetCurrentWebPage(null)
                        onSetShowUserDrawer(true)
                    }
                }
            },
            onDragCancel = {
                verticalDominant = false
                totalX = 0f
            },
            onHorizontalDrag = { change, dragAmount ->
                totalX += dragAmount
                totalY += change.position.y - change.previousPosition.y
                val touchSlop = viewConfiguration.touchSlop
                if (abs(totalY) > abs(totalX) * 1.15f && abs(totalY) > touchSlop) {
                    // Once set, the flag stays true for the rest of the drag. With totalX 100 px
                    // and totalY 120 px, 120 is above 115, so the drag counts as vertical if 120
                    // also passes touch slop.
                    verticalDominant = true
                }
            }
        )
    }
}
