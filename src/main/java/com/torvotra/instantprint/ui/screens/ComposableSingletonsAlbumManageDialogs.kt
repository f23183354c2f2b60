/*
 * Holds four fixed composable lambdas: a back-arrow icon, a "Delete photo" text, and "Cancel" and
 * "Delete" labels; the last two take a RowScope receiver so they fit Row-scoped content slots such
 * as a Material3 Button's.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.torvotra.instantprint.ui.theme.textPrimary

// Shared composable lambdas used by the album management dialogs.
object ComposableSingletonsAlbumManageDialogsKt {

    /**
     * Content description is the Chinese for "Back"; the tint comes from the theme's textPrimary
     * rather than a literal colour.
     */
    internal val `lambda$-1437082856`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ArrowBack,
            contentDescription = "返回",
            modifier = Modifier.size(22.dp),
            tint = textPrimary
        )
    }

    internal val `lambda$-1931056506`: @Composable () -> Unit = {
        Text(
            text = "删除照片"
        )
    }

    internal val `lambda$1786967553`: @Composable RowScope.() -> Unit = {
        Text(
            text = "取消"
        )
    }

    /**
     * The explicit colour overrides the inherited content colour, unlike the cancel label above.
     */
    internal val `lambda$-427416065`: @Composable RowScope.() -> Unit = {
        Text(
            text = "删除",
            color = Color(0xFFDC2626)
        )
    }
}
