/*
 * Renders each pool project in a lazy list as a rounded chip showing its name and photo count.
 * Whether a chip is active is read from the shared selected-id state. The active chip switches to
 * the primary background with white, bolder text. Its click handler is built by
 * ComputerPoolProjectSelect from the project and that same state, so the tap and the highlight use
 * one source.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvotra.instantprint.data.remote.PrintPoolProject
import com.torvotra.instantprint.ui.theme.primary
import com.torvotra.instantprint.ui.theme.textHint
import com.torvotra.instantprint.ui.theme.textPrimary

/** Project chips of the computer pool page; a tap selects the project. */
internal fun LazyListScope.projectListItems(
    items: List<PrintPoolProject>,
    selectedProjectIdState: MutableState<String>
) {
    // Selection is matched by projectId. An id not in the list highlights no
    // chip. Chips sharing an id highlight together.
    items(items) { p ->
        val active = p.projectId == selectedProjectIdState.value
        // Modifier order matters: clip comes before background and clickable, which keeps the fill
        // and the click ripple inside the 10dp corners. Padding comes last, so it sits inside the
        // clickable area.
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(10.dp))
                .background(if (active) primary else Color(0xFFF2F3F5))
                .clickable(onClick = ComputerPoolProjectSelect(p, selectedProjectIdState))
                .padding(horizontal = 12.dp, vertical = 7.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // A blank name, including one of only spaces, shows the placeholder. The name stays on
            // one line and is ellipsized when too long.
            Text(
                text = p.projectName.ifBlank { "未命名项目" },
                fontSize = 12.sp,
                fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
                color = if (active) Color.White else textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The count is shown as is, with no special case for zero. On the active chip it is
            // drawn in 85% white.
            Text(
                text = "${p.count} 张",
                fontSize = 10.sp,
                color = if (active) Color.White.copy(alpha = 0.85f) else textHint,
            )
        }
    }
}
