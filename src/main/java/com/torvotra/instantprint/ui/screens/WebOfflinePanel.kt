/*
 * Renders a centered fallback panel for a web page that is offline: a round badge with a
 * hand-drawn Wi-Fi-off icon, a title, a hint, and a retry pill that calls onRetry when tapped.
 * Callers can replace the title and hint, but the button label is fixed. The icon is drawn by
 * drawWifiOff inside a Canvas, and every size it uses is a fraction of the canvas width.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// 网页离线页的品牌色
val WebBrand = Color(0xFF0F766E)
val WebBrandSoft = Color(0xFFE3F0EE)
private val WebText1 = Color(0xFF22302E)
private val WebText3 = Color(0xFF98A5A1)

/**
 * 插图型网页离线兜底面板（断网图标 / 标题 / 提示 / 重试按钮）。
 * 文案可由调用方覆盖。
 */
@Composable
fun WebOfflinePanel(
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    title: String = "网络好像断了",
    hint: String = "检查一下网络，或者稍后再试",
) {
    // The caller's modifier comes first, so the 40dp side padding sits inside whatever bounds the
    // caller sets. Arrangement.Center only centers vertically if the caller gives the column extra
    // height.
    Column(
        modifier = modifier.padding(horizontal = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // 品牌浅色圆形图标容器 + 断网信号图标
        Box(
            modifier = Modifier
                .size(88.dp)
                .clip(CircleShape)
                .background(WebBrandSoft),
            contentAlignment = Alignment.Center,
        ) {
            Canvas(modifier = Modifier.size(42.dp)) {
                // The badge color is passed as the background so the wide band drawn under the
                // slash matches the circle and looks like a gap cut through the arcs.
                drawWifiOff(WebBrand, WebBrandSoft)
            }
        }

        Text(
            text = title,
            modifier = Modifier.padding(top = 20.dp),
            color = WebText1,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
        Text(
            text = hint,
            modifier = Modifier.padding(top = 8.dp),
            color = WebText3,
            fontSize = 13.sp,
            lineHeight = 19.sp,
            textAlign = TextAlign.Center,
        )

        // 重试按钮
        Box(
            modifier = Modifier
                .padding(top = 22.dp)
                .clip(RoundedCornerShape(22.dp))
                .background(WebBrand)
                .clickable(onClick = onRetry)
                .padding(horizontal = 36.dp, vertical = 11.dp),
            contentAlignment = Alignment.Center,
        ) {
            // On the pill, clip comes before clickable, so the ripple stays inside the rounded
            // shape. The inner padding comes after clickable, so the whole padded pill can be
            // tapped.
            Text(
                text = "重试",
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * 断网信号图标：三道弧线（stroke）+ 底部实心点，
 * 再叠一道左上到右下的斜杠（先用背景色粗线断开弧线、再用前景色细线）。
 * 尺寸均按画布宽度比例计算。
 */
private fun DrawScope.drawWifiOff(fg: Color, bg: Color) {
    val w = size.width
    val cx = w / 2f
    // The arcs are centered 80% of the way down and sweep upward, so the rings open above the dot.
    val cy = size.height * 0.8f
    // At a 100px canvas the stroke is 8.5px.
    val strokeWidth = w * 0.085f
    val stroke = Stroke(width = strokeWidth, cap = StrokeCap.Round)
    // Radii go from outer to inner: 46px, 30px and 14px at width 100.
    for (r in listOf(0.46f, 0.3f, 0.14f)) {
        val radius = r * w
        // The arc runs from 212° to 328°, which is 58° either side of straight up (270°).
        drawArc(
            color = fg,
            startAngle = 212f, // canvas 角度顺时针为正（向下为 +y）：212°~328° 为圆心上方的弧
            sweepAngle = 116f,
            useCenter = false,
            topLeft = Offset(cx - radius, cy - radius),
            size = Size(radius * 2f, radius * 2f),
            style = stroke,
        )
    }
    // The dot radius is 0.62 of the stroke, about 5.3px at width 100. The slash below reuses the
    // width for its y values, so it only spans a square canvas. Its band is drawn 2.1 times the
    // stroke before the thin line, which leaves about half a stroke of gap on each side.
    drawCircle(color = fg, radius = strokeWidth * 0.62f, center = Offset(cx, cy))
    // 背景色断开带
    drawLine(bg, Offset(0.1f * w, 0.12f * w), Offset(0.9f * w, w * 0.92f), strokeWidth = strokeWidth * 2.1f, cap = StrokeCap.Round)
    // 前景色斜杠
    drawLine(fg, Offset(0.1f * w, 0.12f * w), Offset(0.9f * w, w * 0.92f), strokeWidth = strokeWidth, cap = StrokeCap.Round)
}
