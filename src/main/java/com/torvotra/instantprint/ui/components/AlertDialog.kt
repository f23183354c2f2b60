/*
 * Wraps the Material3 AlertDialog so every caller gets the same rounded shape and white container.
 * All other parameters pass straight through unchanged.
 */
package com.torvotra.instantprint.ui.components

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** 应用统一样式的对话框：白底圆角，其余同 Material3 AlertDialog。 */
@Composable
fun AlertDialog(
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    dismissButton: (@Composable () -> Unit)? = null,
    title: (@Composable () -> Unit)? = null,
    text: (@Composable () -> Unit)? = null,
) {
    // Only shape and containerColor are fixed here and callers cannot override them, so a dialog
    // with a different look must call the Material3 version directly.
    androidx.compose.material3.AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = confirmButton,
        modifier = modifier,
        dismissButton = dismissButton,
        title = title,
        text = text,
        shape = RoundedCornerShape(16.dp),
        containerColor = Color.White,
    )
}
