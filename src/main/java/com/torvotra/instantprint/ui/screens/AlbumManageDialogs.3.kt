package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun FabAction(icon: ImageVector?, label: String, destructive: Boolean = false, onClick: () -> Unit) {
    // Destructive actions get a translucent red background, the others a translucent black one.
    val bg = if (destructive) Color(0xFFDC2626).copy(alpha = 0.88f) else Color.Black.copy(alpha = 0.72f)
    // Square, slightly rounded, with the icon above the label.
    Column(
        Modifier.size(50.dp).clip(RoundedCornerShape(12.dp)).background(bg).clickable(onClick = onClick),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The label doubles as the icon's content description. With a null icon, only the label is
        // drawn.
        if (icon != null) Icon(icon, label, tint = Color.White, modifier = Modifier.size(15.dp))
        // Kept even without an icon, so icon-less labels sit slightly below centre.
        Spacer(Modifier.height(3.dp))
        // Keep labels short. The tile is fixed at 50dp and clipped, so long or wrapped text is cut
        // off.
        Text(label, color = Color.White, fontSize = 10.5.sp)
    }
}
