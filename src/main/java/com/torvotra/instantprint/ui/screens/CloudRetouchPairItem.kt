/*
 * Draws one tappable retouch group entry for a lazy list: each invoke call takes the (key, label)
 * pair at the given index, highlights it when its key matches activeKey, and on tap stores that
 * key in the shared activeGroup state. Taps are ignored while running is true.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.torvotra.instantprint.ui.theme.primary

/** Lazy list item content for one (key, label) retouch group; selecting it makes it the active group. */
class CloudRetouchPairItem(
    private val items: List<Pair<String, String>>,
    private val activeKey: String?,
    private val running: MutableState<Boolean>,
    private val activeGroup: MutableState<String?>
) {
    @Composable
    operator fun invoke(
        `$this$items`: LazyItemScope,
        index: Int
    ) {
        val pair = items.get(index)
        val key = pair.component1()
        val label = pair.component2()
        // activeKey is fixed when the instance is built, so a tap changes the highlight only once
        // a new instance is built with the new key.
        val selected = key == activeKey
        // Selected entries tint the theme primary at 12% alpha; others use a fixed color literal.
        Surface(
            modifier = Modifier
                .clickable(
                    enabled = !running.value,
                    onClick = { activeGroup.value = key }
                ),
            shape = RoundedCornerShape(14.dp),
            color = if (selected) primary.copy(alpha = 0.12f) else androidx.compose.ui.graphics.Color(
                4294178038L
            )
        ) {
            Text(
                text = label,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
            )
        }
    }
}
