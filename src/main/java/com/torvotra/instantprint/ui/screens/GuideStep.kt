/*
 * Draws one step of a connection guide as a row: the step label in white inside a 22dp
 * primary-coloured circle, beside a title and a smaller description in the secondary text colour.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvotra.instantprint.ui.theme.primary
import com.torvotra.instantprint.ui.theme.textPrimary
import com.torvotra.instantprint.ui.theme.textSecondary

/** 连接指引中的一步：圆形序号 + 标题 + 说明。 */
@Composable
internal fun GuideStep(number: String, title: String, desc: String) {
    // The 10dp gap separates the circle from the text column.
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // The label is a String and is centred in a circle of fixed size, so the circle stays 22dp
        // whatever text it holds.
        Box(Modifier.size(22.dp).background(primary, CircleShape), contentAlignment = Alignment.Center) {
            Text(number, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        // The 2dp spacing keeps the title and description close together as one block.
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(title, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(desc, color = textSecondary, fontSize = 12.sp)
        }
    }
}
