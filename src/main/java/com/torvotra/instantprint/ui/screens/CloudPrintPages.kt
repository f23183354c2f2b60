/*
 * Keeps fixed composable content lambdas as top-level values, so every call site that passes one
 * reuses the same instance instead of creating a new lambda on each recomposition. The Chinese
 * strings are user-facing labels and icon content descriptions.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvotra.instantprint.ui.theme.primary
import com.torvotra.instantprint.ui.theme.textHint
import com.torvotra.instantprint.ui.theme.textPrimary

internal val backIconLambda: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = textPrimary) }

/**
 * Empty BoxScope body, for slots that need box content but should draw nothing.
 */
internal val boxEmptyLambda: @Composable BoxScope.() -> Unit = {}

/**
 * Tinted white instead of the theme text color the back icon uses.
 */
internal val closeIconLambda: @Composable () -> Unit = { Icon(Icons.Default.Close, contentDescription = "关闭", tint = Color.White) }

internal val retryTextButtonLambda: @Composable RowScope.() -> Unit = { Text("重试", color = primary, fontSize = 12.sp) }

internal val searchHintLambda: @Composable () -> Unit = { Text("搜索文件名或照片编码", color = textHint, fontSize = 14.sp) }

/**
 * Uses default text styling, unlike retryTextButtonLambda's primary color and 12 sp size.
 */
internal val retryButtonLambda: @Composable RowScope.() -> Unit = { Text("重试") }

internal val closeIconButtonLambda: @Composable RowScope.() -> Unit = { Icon(Icons.Default.Close, contentDescription = "关闭", modifier = Modifier.size(18.dp), tint = Color.White) }

internal val retryLabelLambda: @Composable RowScope.() -> Unit = { Text("重试") }

internal val cancelButtonLambda: @Composable RowScope.() -> Unit = { Text("取消", fontSize = 14.sp) }

/**
 * Means "skip this one"; its color is a literal, not a theme value.
 */
internal val skipTextButtonLambda: @Composable RowScope.() -> Unit = { Text("跳过这张", color = Color(0xFFDC2626), fontSize = 12.5.sp) }

/**
 * Has the same content as cancelButtonLambda and cancelButtonThirdLambda, but editing one leaves
 * the others unchanged.
 */
internal val cancelButtonSecondLambda: @Composable RowScope.() -> Unit = { Text("取消", fontSize = 14.sp) }

internal val cancelButtonThirdLambda: @Composable RowScope.() -> Unit = { Text("取消", fontSize = 14.sp) }
