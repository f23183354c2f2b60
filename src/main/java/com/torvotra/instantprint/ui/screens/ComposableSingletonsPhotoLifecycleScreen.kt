/*
 * Defines top-level Compose lambdas that hold the fixed icons and labels for a photo lifecycle
 * screen: going back, clearing all records, the confirmation dialog's title and buttons, and
 * deleting a single item. Callers can pass them directly into content slots. None take parameters,
 * and the only outside values they read are theme colors.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.torvotra.instantprint.ui.theme.TextHint
import com.torvotra.instantprint.ui.theme.TextPrimary

/**
 * The content description ("返回", back) lets accessibility services announce the icon. The tint
 * comes from the theme's TextPrimary.
 */
internal val backIcon: @Composable () -> Unit = @Composable {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "返回",
        tint = TextPrimary,
    )
}

/**
 * The RowScope receiver lets this be passed as a button's content, so the icon, spacer and label
 * are laid out in a row. The icon's description is null because the text beside it names the
 * action.
 */
internal val clearAllButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Icon(
        imageVector = Icons.Default.DeleteSweep,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
    )
    Spacer(modifier = Modifier.width(4.dp))
    // This uses the same color literal as the confirm label, so both clear-action labels match.
    Text("清空全部", color = Color(0xFFE53935))
}

internal val clearAllDialogTitle: @Composable () -> Unit = @Composable {
    Text(text = "清空所有照片生涯记录")
}

/**
 * Bold weight sets the confirm action apart from the plain cancel label.
 */
internal val confirmClearButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Text("清空", color = Color(0xFFE53935), fontWeight = FontWeight.Bold)
}

internal val cancelButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Text("取消")
}

/**
 * Modifier is passed positionally as Icon's third parameter. The theme's hint tint makes this icon
 * less prominent than the back icon.
 */
internal val deleteIcon: @Composable () -> Unit = @Composable {
    Icon(
        Icons.Default.Close,
        contentDescription = "删除",
        Modifier.size(16.dp),
        tint = TextHint,
    )
}
