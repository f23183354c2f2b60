/*
 * Loads an image with Coil's SubcomposeAsyncImage from a string model and clips it to the given
 * shape. While the image is loading it shows a light grey box, and the enum decides whether that
 * box also holds a small spinner. The grey box appears for both enum values.
 */
package com.torvotra.instantprint.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.compose.SubcomposeAsyncImage

/** 图片加载时的占位样式 */
enum class ImagePlaceholderType { None, LoadingSpinner }

/** Coil 加载图片（uri 可为网络地址或本地路径），按 shape 裁切，加载中显示占位。 */
@Composable
fun CoilImage(
    uri: String,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
    shape: Shape = RectangleShape,
    placeholder: ImagePlaceholderType = ImagePlaceholderType.None,
    contentDescription: String? = null,
) {
    // The clip is applied to the caller's modifier, so the loading box and the finished image are
    // both cut to the same shape.
    SubcomposeAsyncImage(
        model = uri,
        contentDescription = contentDescription,
        modifier = modifier.clip(shape),
        contentScale = contentScale,
        loading = {
            Box(Modifier.background(Color(0xFFF2F3F5)), contentAlignment = Alignment.Center) {
                // With ImagePlaceholderType.None the grey box is still drawn, just empty.
                if (placeholder == ImagePlaceholderType.LoadingSpinner) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                }
            }
        },
    )
}
