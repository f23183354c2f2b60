/*
 * Shared building blocks for a cloud retouch settings screen: three preset value and display-name
 * pairs, a two-colour accent gradient list, a white rounded card that stacks its children
 * vertically, and a selectable option chip. The chip holds no state of its own. The caller passes
 * the selected flag and changes it inside onClick, and the chip's fill, border and text all follow
 * that one flag.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvotra.instantprint.ui.theme.primary
import com.torvotra.instantprint.ui.theme.primaryDark

/** 三档风格预设（value → 中文展示名）。 */
val CLOUD_RETOUCH_PRESETS = listOf(
    "natural" to "自然",
    "standard" to "标准",
    "delicate" to "精致",
)

/** 强调渐变色（浅蓝 → primaryDark）。 */
val RetouchAccentGradient = listOf(
    Color(0xFF60A5FA),
    primaryDark
)

/** 分组卡片容器：线条卡片样式（圆角 16 + 0.5dp 分隔描边 + 微弱投影）。 */
@Composable
fun RetouchGroupCard(content: @Composable ColumnScope.() -> Unit) {
    // The card always fills the parent's width. The content lambda runs inside a Column, so
    // children stack vertically and can use ColumnScope modifiers such as weight.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 3.dp),
        border = BorderStroke(0.5.dp, Color(0xFFE8EAF0)),
    ) { Column(content = content) }
}

/**
 * The chip does not store whether it is selected, so the chip only redraws as selected after the
 * caller updates its own state from onClick. The caller's modifier is applied before clip, so
 * sizing or weight set there act on the whole chip.
 */
@Composable
fun RetouchOptionChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // clip, background and border share this one shape, so the ripple, the fill and the outline
    // all follow the same 8dp corners.
    val shape = RoundedCornerShape(8.dp)
    // Modifier order matters here. clip comes before clickable, so the press ripple stays inside
    // the rounded corners. padding comes after clickable, so the padded area is part of the touch
    // target.
    Box(
        modifier = modifier
            .clip(shape)
            .background(
                if (selected) Color(0x0F1E88E5)
                else Color(0xFFF5F6F8), shape
            )
            .border(1.dp, if (selected) primary else Color(0xFFE4E8F0), shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The text colour and weight switch on the same selected flag as the fill and border, so
        // all the visual cues change together.
        Text(
            text = label,
            color = if (selected) primary else Color(0xFF5A6472),
            fontSize = 12.5.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
        )
    }
}
