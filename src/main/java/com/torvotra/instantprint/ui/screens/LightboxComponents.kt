/*
 * Provides the pieces for a photo lightbox: a metadata row, a three-mode editing panel, a custom
 * slider, a tool button, and formatters for file size and capture time. LightboxEditPanel holds no
 * adjustment state of its own. It receives each current value with its own callback and picks
 * filter chips or slider rows from editMode. Each slider row passes its number to LightboxSlider,
 * which turns taps and drags into values through lightboxSliderValueAt and only reports them
 * upward. The caller must store each reported value and pass it back, or the slider will not move.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvotra.instantprint.ui.theme.primary
import java.util.Calendar

/**
 * Draws a one-line label/value pair; a long value is cut off with an ellipsis instead of wrapping
 * onto a second line.
 */
@Composable
fun PhotoInfoRow(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth()) {
        Text(label, color = Color(0xFFAAAAAA), fontSize = 12.sp)
        Spacer(Modifier.width(10.dp))
        Text(
            value,
            color = Color.White,
            fontSize = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * If editMode matches none of the three checks below, only the trailing spacer is drawn.
 */
@Composable
fun LightboxEditPanel(
    editMode: LightboxEditMode,
    selectedFilter: LightboxFilter,
    exposure: Float,
    contrast: Float,
    temperature: Float,
    highlights: Float,
    lights: Float,
    shadows: Float,
    whites: Float,
    blacks: Float,
    tint: Float,
    vibrance: Float,
    saturation: Float,
    onFilterChange: (LightboxFilter) -> Unit,
    onExposureChange: (Float) -> Unit,
    onContrastChange: (Float) -> Unit,
    onTemperatureChange: (Float) -> Unit,
    onHighlightsChange: (Float) -> Unit,
    onLightsChange: (Float) -> Unit,
    onShadowsChange: (Float) -> Unit,
    onWhitesChange: (Float) -> Unit,
    onBlacksChange: (Float) -> Unit,
    onTintChange: (Float) -> Unit,
    onVibranceChange: (Float) -> Unit,
    onSaturationChange: (Float) -> Unit
) {
    // The scroll state is remembered, so the scroll position survives recomposition while the
    // panel stays on screen.
    val scrollState = rememberScrollState()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (editMode == LightboxEditMode.FILTER) {
                    // Filter mode can shrink to the height of the chip row. The slider modes get a
                    // fixed 150dp, so switching between them does not resize the panel, and the
                    // eight brightness rows scroll inside it.
                    Modifier.heightIn(max = 160.dp)
                } else {
                    Modifier.height(150.dp)
                }
            )
            .verticalScroll(scrollState)
            .clip(RoundedCornerShape(14.dp))
            .background(Color(0xE61A1A1A))
            .padding(horizontal = 16.dp, vertical = 12.dp)
    ) {
        if (editMode == LightboxEditMode.FILTER) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color(0x33FFFFFF))
                    .padding(4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Draws one chip per LightboxFilter entry, in declaration order. weight(1f) splits
                // the row equally, so each extra entry narrows every chip. Tapping the chip that
                // is already selected still calls onFilterChange.
                LightboxFilter.entries.forEach { candidate ->
                    val selected = candidate == selectedFilter
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(9.dp))
                            .background(if (selected) primary else Color.Transparent)
                            .clickable { onFilterChange(candidate) }
                            .padding(vertical = 10.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            candidate.label,
                            color = if (selected) Color.White else Color(0xFFC9CED6),
                            fontSize = 13.sp,
                            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                            maxLines = 1
                        )
                    }
                }
            }
        }
        if (editMode == LightboxEditMode.BRIGHTNESS) {
            // Each displayed number is the value truncated toward zero, so -12.7 shows as "-12".
            // All eight rows share the range -100..100.
            ToneSliderRow("曝光度", exposure.toInt().toString(), exposure, onExposureChange, -100f..100f)
            ToneSliderRow("对比度", contrast.toInt().toString(), contrast, onContrastChange, -100f..100f)
            ToneSliderRow("色温", temperature.toInt().toString(), temperature, onTemperatureChange, -100f..100f)
            ToneSliderRow("高光", highlights.toInt().toString(), highlights, onHighlightsChange, -100f..100f)
            ToneSliderRow("亮调", lights.toInt().toString(), lights, onLightsChange, -100f..100f)
            ToneSliderRow("阴影", shadows.toInt().toString(), shadows, onShadowsChange, -100f..100f)
            ToneSliderRow("白色", whites.toInt().toString(), whites, onWhitesChange, -100f..100f)
            ToneSliderRow("黑色", blacks.toInt().toString(), blacks, onBlacksChange, -100f..100f)
        }
        if (editMode == LightboxEditMode.COLOR) {
            ToneSliderRow("色调", tint.toInt().toString(), tint, onTintChange, -100f..100f, Modifier.weight(1f))
            // Vibrance and saturation run from 0 to 2 and show one decimal. For example, 1.25 is
            // formatted as "1.3".
            ToneSliderRow("鲜艳度", String.format("%.1f", vibrance), vibrance, onVibranceChange, 0f..2f, Modifier.weight(1f))
            ToneSliderRow("饱和度", String.format("%.1f", saturation), saturation, onSaturationChange, 0f..2f, Modifier.weight(1f))
        }
        Spacer(Modifier.height(4.dp))
    }
}

/**
 * The label column is fixed at 56dp and the value column at 40dp, and the slider takes the
 * remaining width, so sliders line up across rows. The value text is formatted by the caller and
 * is separate from sliderValue.
 */
@Composable
private fun ToneSliderRow(
    label: String,
    value: String,
    sliderValue: Float,
    onValueChange: (Float) -> Unit,
    valueRange: ClosedFloatingPointRange<Float>,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            label,
            color = Color.White,
            fontSize = 14.sp,
            modifier = Modifier.width(56.dp)
        )
        Spacer(Modifier.width(4.dp))
        LightboxSlider(
            value = sliderValue,
            onValueChange = onValueChange,
            modifier = Modifier.weight(1f),
            valueRange = valueRange
        )
        Spacer(Modifier.width(4.dp))
        Text(
            value,
            color = Color(0xFFAAAAAA),
            fontSize = 13.sp,
            textAlign = TextAlign.End,
            modifier = Modifier.width(40.dp)
        )
    }
}

@Composable
fun LightboxSlider(
    value: Float,
    onValueChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
    valueRange: ClosedFloatingPointRange<Float>
) {
    // Converts the value to its position on the track. For example, -50 in -100..100 gives 50/200
    // = 0.25. Clamping keeps the fill and the thumb on the track when the value lies outside the
    // range.
    val fraction = ((value - valueRange.start) / (valueRange.endInclusive - valueRange.start)).coerceIn(0f, 1f)
    // This must stay half of the 16dp thumb size. On a 200dp track at fraction 0.25, the thumb's
    // left edge goes to 50 - 8 = 42dp, which centres it at 50dp. At fraction 0 the thumb overhangs
    // the left end by 8dp.
    val thumbRadius = 8.dp

    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .height(22.dp)
            .pointerInput(valueRange) {
                detectTapGestures { pos ->
                    onValueChange(lightboxSliderValueAt(pos.x, size.width.toFloat(), valueRange))
                }
            }
            .pointerInput(valueRange) {
                // onDragStart reports the press point, so the value jumps there at once. Each
                // later drag event reports the absolute position rather than a delta and consumes
                // the change.
                detectHorizontalDragGestures(
                    onDragStart = { pos ->
                        onValueChange(lightboxSliderValueAt(pos.x, size.width.toFloat(), valueRange))
                    },
                    onHorizontalDrag = { change, _ ->
                        onValueChange(lightboxSliderValueAt(change.position.x, size.width.toFloat(), valueRange))
                        change.consume()
                    }
                )
            }
    ) {
        val trackPx = with(LocalDensity.current) { maxWidth.toPx() }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(3.dp)
                .align(Alignment.CenterStart)
                .clip(RoundedCornerShape(1.5.dp))
                .background(Color(0xFF4A4A4A))
        )
        // The filled part of the track starts at the left edge and covers the fraction of the
        // width that lies below the current value.
        Box(
            modifier = Modifier
                .fillMaxWidth(fraction)
                .height(3.dp)
                .align(Alignment.CenterStart)
                .clip(RoundedCornerShape(1.5.dp))
                .background(primary)
        )
        // Thumb is centred on the current position along the track
        Box(
            modifier = Modifier
                .size(16.dp)
                .align(Alignment.CenterStart)
                .offset(x = maxWidth * fraction - thumbRadius)
                .shadow(2.dp, CircleShape)
                .clip(CircleShape)
                .background(Color.White)
                .border(1.5.dp, primary, CircleShape)
        )
    }
}

// Maps a horizontal position on the track to a value inside the range.
private fun lightboxSliderValueAt(
    x: Float,
    trackWidthPx: Float,
    valueRange: ClosedFloatingPointRange<Float>
): Float {
    // Before layout the width can be zero. Returning the range start here avoids dividing by zero.
    if (trackWidthPx <= 0f) return valueRange.start
    // Clamping pins drags past either end to the limits. For example, x = 75 on a 300px track
    // gives a ratio of 0.25, which maps to -50 in -100..100.
    val ratio = (x / trackWidthPx).coerceIn(0f, 1f)
    return valueRange.start + (valueRange.endInclusive - valueRange.start) * ratio
}

/**
 * Stacks the icon above a one-line label. The clip comes before clickable, so the press ripple
 * stays inside the rounded corners.
 */
@Composable
fun LightboxToolItem(
    icon: @Composable () -> Unit,
    label: String,
    onClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        icon()
        Spacer(Modifier.height(4.dp))
        Text(label, color = Color.White, fontSize = 10.sp, maxLines = 1)
    }
}

/**
 * Uses steps of 1024 and returns the placeholder text for zero or negative sizes. For example,
 * 1,572,864 bytes is 1536 KB, which is at least 1024, so it shows "1.5 MB". 500 bytes is 0.49 KB
 * and shows "0 KB".
 */
fun formatFileSize(bytes: Long): String {
    if (bytes <= 0L) return "未知"
    val kb = bytes / 1024.0
    return if (kb >= 1024) {
        String.format("%.1f MB", kb / 1024.0)
    } else {
        String.format("%.0f KB", kb)
    }
}

/**
 * Reads the time in the device's default time zone and adds one because Calendar months start at
 * zero. A timestamp of exactly 0 also returns the placeholder text.
 */
fun formatTakenTime(epochMillis: Long): String {
    if (epochMillis <= 0L) return "未知"
    val c = Calendar.getInstance().apply { timeInMillis = epochMillis }
    return String.format(
        "%04d-%02d-%02d %02d:%02d:%02d",
        c.get(Calendar.YEAR),
        c.get(Calendar.MONTH) + 1,
        c.get(Calendar.DAY_OF_MONTH),
        c.get(Calendar.HOUR_OF_DAY),
        c.get(Calendar.MINUTE),
        c.get(Calendar.SECOND)
    )
}
