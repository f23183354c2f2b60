/*
 * Draws an animated pairing picture: a phone, a cloud and a computer joined by two horizontal
 * links, tinted by how far pairing has progressed. Two animations drive it: an endless 0-to-1 loop
 * that moves packet dots along the links while not connected, and a 550 ms tween of a success
 * fraction toward 1 when connected or 0 otherwise. The success fraction blends the accent from
 * blue to green, grows a solid line along each link, and brings in a ripple and a check badge on
 * the cloud. A row of three grey captions sits under the canvas.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun CloudPairingArtwork(connected: Boolean) {
    val transition = rememberInfiniteTransition(label = "cloud-transfer")
    // Runs linearly from 0 to 1 every 1.8 s and then restarts, so dots move at constant speed and
    // jump back to the start of their link.
    val packetOffset by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(animation = tween(1_800, easing = LinearEasing)),
        label = "packets",
    )
    // Tweened rather than switched, so toggling connected partway through reverses from the
    // current value instead of snapping.
    val success by animateFloatAsState(
        targetValue = if (connected) 1f else 0f,
        animationSpec = tween(550),
        label = "cloud-success",
    )
    val infiniteBlue = Color(0xFF5575E8)
    val focusGreen = Color(0xFF259F75)
    // At success 0.5 the accent lies halfway between the two colors, and every accent-tinted shape
    // follows it.
    val accent = lerp(infiniteBlue, focusGreen, success)
    Column(modifier = Modifier.fillMaxWidth()) {
        Canvas(modifier = Modifier.fillMaxWidth().height(126.dp)) {
            // Horizontal centres are fractions of the width, while all shape sizes are fixed dp
            // multiples.
            val y = size.height * .54f
            val phone = size.width * .15f
            val cloud = size.width * .5f
            val pc = size.width * .85f
            // One dp in pixels; multiplying every literal by it keeps the drawing the same
            // physical size at any density.
            val dp = 1.dp.toPx()
            drawCircle(
                Brush.radialGradient(listOf(accent.copy(.16f), Color.Transparent), Offset(cloud, y), 68f * dp),
                68f * dp,
                Offset(cloud, y),
            )
            // Links phone -> cloud and cloud -> computer; packets travel along them until connected
            listOf(phone + 19f * dp to cloud - 29f * dp, cloud + 29f * dp to pc - 29f * dp).forEach { (start, end) ->
                drawLine(accent.copy(.15f), Offset(start, y), Offset(end, y), 2f * dp)
                // With a link from 100 to 300 px and success 0.5, the solid part ends at 200 px.
                drawLine(accent, Offset(start, y), Offset(start + (end - start) * success, y), 2f * dp)
                // Two dots per link are half a cycle apart: at packetOffset 0.7 they sit at 0.7
                // and (0.7 + 0.5) % 1 = 0.2 of the link.
                if (!connected) repeat(2) { i ->
                    val p = ((packetOffset + i * .5f) % 1f)
                    // Alpha rises from 0.4 at the link start to 1.0 at its end.
                    drawCircle(accent.copy(alpha = .4f + .6f * p), 3f * dp, Offset(start + (end - start) * p, y))
                }
            }
            // Phone
            val cloudColor = Color(0xFF30394C)
            // Phone body, then its lighter screen inset 4 dp, then a short white bar near the
            // bottom.
            drawRoundRect(cloudColor, Offset(phone - 15f * dp, y - 27f * dp), Size(30f * dp, 54f * dp), CornerRadius(6f * dp))
            drawRoundRect(Color(0xFFE5EBFF), Offset(phone - 11f * dp, y - 21f * dp), Size(22f * dp, 38f * dp), CornerRadius(3f * dp))
            drawLine(Color.White, Offset(phone - 4f * dp, y + 22f * dp), Offset(phone + 4f * dp, y + 22f * dp), 2f * dp)
            // Cloud
            drawCircle(Color.White, 29f * dp, Offset(cloud, y))
            // Three cubic curves closed into a cloud outline, laid over a 29 dp white disc whose
            // radius matches the 29 dp gaps left at the link ends.
            val cld = Path().apply {
                moveTo(cloud - 17f * dp, y + 10f * dp)
                cubicTo(cloud - 31f * dp, y + 8f * dp, cloud - 27f * dp, y - 10f * dp, cloud - 15f * dp, y - 10f * dp)
                cubicTo(cloud - 13f * dp, y - 30f * dp, cloud + 14f * dp, y - 28f * dp, cloud + 18f * dp, y - 11f * dp)
                cubicTo(cloud + 36f * dp, y - 11f * dp, cloud + 34f * dp, y + 12f * dp, cloud + 19f * dp, y + 12f * dp)
                close()
            }
            drawPath(cld, Brush.linearGradient(listOf(accent.copy(.65f), accent)))
            // Computer
            drawRoundRect(Color(0xFF30394C), Offset(pc - 26f * dp, y - 21f * dp), Size(52f * dp, 36f * dp), CornerRadius(5f * dp))
            drawRoundRect(Brush.linearGradient(listOf(Color(0xFFDAE5FF), accent.copy(.45f))), Offset(pc - 22f * dp, y - 17f * dp), Size(44f * dp, 28f * dp), CornerRadius(2f * dp))
            drawLine(Color(0xFFACB8CC), Offset(pc - 33f * dp, y + 20f * dp), Offset(pc + 33f * dp, y + 20f * dp), 5f * dp)
            // Success ripple and check mark badge
            if (success > 0f) {
                // Ripple radius grows from 29 to 54 dp while alpha falls from 0.4 to 0, so it is
                // invisible once success reaches 1.
                drawCircle(focusGreen.copy(alpha = .4f * (1f - success)), (29f + 25f * success) * dp, Offset(cloud, y), style = Stroke(2f * dp))
                val c = Offset(cloud + 22f * dp, y - 24f * dp)
                // The badge sits above and right of the cloud centre, and its radius scales with
                // success up to 11 dp.
                drawCircle(focusGreen, 11f * dp * success, c)
                val m = Path().apply { moveTo(c.x - 5f * dp, c.y); lineTo(c.x - 1f * dp, c.y + 4f * dp); lineTo(c.x + 6f * dp, c.y - 4f * dp) }
                // The check mark fades in with the same success fraction.
                drawPath(m, Color.White.copy(alpha = success), style = Stroke(2f * dp))
            }
        }
        // Captions are spread by padding and SpaceBetween, not by the canvas fractions, so they
        // line up with the devices only approximately.
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 22.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text("手机", color = Color(0xFF8A91A3), fontSize = 11.sp)
            Text("云端", color = Color(0xFF8A91A3), fontSize = 11.sp)
            Text("电脑", color = Color(0xFF8A91A3), fontSize = 11.sp)
        }
        Spacer(Modifier.height(10.dp))
    }
}
