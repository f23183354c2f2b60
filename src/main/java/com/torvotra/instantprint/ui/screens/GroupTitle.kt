/*
 * Draws a small group label whose look shows selection: primary colour and semibold when selected,
 * secondary colour and normal weight otherwise, with the same padding in both states.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvotra.instantprint.ui.theme.primary
import com.torvotra.instantprint.ui.theme.textSecondary

@Composable
private fun GroupTitle(title: String, selected: Boolean) {
    Text(
        title,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
        color = if (selected) primary else textSecondary,
        fontSize = 12.sp,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
    )
}
