/*
 * Holds fixed composable content blocks for a photo grid: labels for an "already in album" notice,
 * its upload-anyway, remove and dismiss options, and an import-from-phone button. Each is an
 * object-level value, so callers get the same lambda instance every time.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvotra.instantprint.R
import com.torvotra.instantprint.ui.theme.primary
import com.torvotra.instantprint.ui.theme.textSecondary

internal object ComposableSingletonsAlbumPhotoGridSection {
    /**
     * Unlike the others, it has no RowScope receiver, so it fits a composable slot that does not
     * supply a row.
     */
    val lambda_alreadyInAlbumText: @Composable () -> Unit = {
        Text(text = "该照片已在相册中", fontWeight = FontWeight.SemiBold, fontSize = 16.sp)
    }

    /**
     * Uses a fixed amber ARGB colour instead of a theme colour.
     */
    val lambda_stillUploadText: @Composable RowScope.() -> Unit = {
        Text(text = "仍要上传", color = Color(0xFFF59E0B))
    }

    val lambda_removeFromListText: @Composable RowScope.() -> Unit = {
        Text(text = "从列表移除", color = primary)
    }

    val lambda_gotItText: @Composable RowScope.() -> Unit = {
        Text(text = "知道了", color = textSecondary)
    }

    /**
     * The icon has a null content description, so the text alone labels the button.
     */
    val lambda_importFromPhoneButton: @Composable RowScope.() -> Unit = {
        Icon(
            painterResource(R.drawable.workspace_add_photo_alternate),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
        Spacer(Modifier.width(4.dp))
        Text("从手机导入照片", fontSize = 12.5.sp)
    }

    /**
     * Its content matches lambda_gotItText, but it is a separate instance.
     */
    val lambda_gotItDialogText: @Composable RowScope.() -> Unit = {
        Text(text = "知道了", color = textSecondary)
    }
}
