package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.torvotra.instantprint.ui.components.CoilImage
import com.torvotra.instantprint.ui.components.ImagePlaceholderType

/** 打印池缩略图格子：缩略图铺满，底部半透明条放 [actions]。 */
@Composable
internal fun PoolThumbCell(thumbUrl: String, modifier: Modifier = Modifier, actions: @Composable () -> Unit = {}) {
    Box(modifier.background(Color(0xFFF2F3F5))) {
        if (thumbUrl.isNotBlank()) {
            CoilImage(uri = thumbUrl, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop, placeholder = ImagePlaceholderType.LoadingSpinner)
        }
        Box(
            Modifier.align(Alignment.BottomStart).fillMaxWidth().background(Color.Black.copy(alpha = 0.45f)).padding(horizontal = 4.dp, vertical = 2.dp),
        ) { actions() }
    }
}
