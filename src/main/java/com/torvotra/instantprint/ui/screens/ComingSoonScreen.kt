/*
 * Shows a centered placeholder screen: a tinted circular badge holding a construction icon, then
 * the caller's title, its description and a fixed hint line, stacked vertically. The caller's
 * modifier is applied first, so it can size or offset the outer box before that box fills the
 * space. Colors come from the theme.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Construction
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.torvotra.instantprint.ui.theme.background
import com.torvotra.instantprint.ui.theme.primary
import com.torvotra.instantprint.ui.theme.textHint
import com.torvotra.instantprint.ui.theme.textSecondary

/**
 * Holds no state; only title and desc vary, while the icon and the last line of text stay the same
 * on every use.
 */
@Composable
fun ComingSoonScreen(
    title: String,
    desc: String,
    modifier: Modifier = Modifier,
) {
    // The outer box fills the space it is given and centers the column both ways, so short content
    // sits in the middle.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(background),
        contentAlignment = Alignment.Center,
    ) {
        // The 40.dp side padding keeps long descriptions off the edges, and spacedBy puts 14.dp
        // between each pair of the four children.
        Column(
            modifier = Modifier.padding(horizontal = 40.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Clip comes before background so the fill is drawn as a circle. The 88.dp badge
            // around a 40.dp icon leaves a 24.dp tinted ring on each side, in primary at 10%
            // alpha.
            Box(
                modifier = Modifier
                    .size(88.dp)
                    .clip(CircleShape)
                    .background(primary.copy(alpha = 0.1f)),
                contentAlignment = Alignment.Center,
            ) {
                // A null contentDescription marks the icon as decorative, so accessibility
                // services skip it.
                Icon(
                    Icons.Default.Construction,
                    contentDescription = null,
                    modifier = Modifier.size(40.dp),
                    tint = primary,
                )
            }

            Text(
                text = title,
                color = primary,
                fontSize = 20.sp,
                fontWeight = FontWeight.Medium,
            )
            Text(
                text = desc,
                color = textSecondary,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
            Text(
                text = "给您带来不便，敬请谅解",
                color = textHint,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}
