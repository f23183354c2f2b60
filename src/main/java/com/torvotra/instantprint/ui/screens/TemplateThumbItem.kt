/*
 * Draws one tappable print-template card: a rounded, bordered column holds a box and the template
 * name below it. The box takes its shape from the template's orientation and shows the thumbnail
 * loaded from the base URL joined with thumbPath. When the template is applied, the border is
 * thicker and in the primary color, and a corner tag names the orientation it was applied as. Taps
 * reach onClick only while enabled is true.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvotra.instantprint.ui.PrintTemplateOption
import com.torvotra.instantprint.ui.components.CoilImage
import com.torvotra.instantprint.ui.theme.divider
import com.torvotra.instantprint.ui.theme.primary
import com.torvotra.instantprint.ui.theme.textPrimary

/** 打印模板缩略图：缩略图取自电脑端 [baseUrl] + thumbPath，已应用的模板主色描边并标注横/竖。 */
@Composable
internal fun TemplateThumbItem(option: PrintTemplateOption, baseUrl: String, enabled: Boolean, onClick: () -> Unit) {
    // Any non-blank appliedAs counts as applied, and the border, border color and corner tag all
    // follow from it. An empty or whitespace-only value means not applied.
    val applied = option.appliedAs.isNotBlank()
    val shape = RoundedCornerShape(8.dp)
    // Clip comes before border and clickable so that the press ripple stays inside the rounded
    // corners. Padding comes last, so its 4dp lies inside the tappable area.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .border(if (applied) 2.dp else 1.dp, if (applied) primary else divider, shape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(4.dp),
    ) {
        // Only the exact value "landscape" gets a width-to-height ratio of 1.5, so a 90dp-wide
        // card is 60dp tall. Any other value, blank included, gets 0.67, so the same card is about
        // 134dp tall.
        Box(Modifier.fillMaxWidth().aspectRatio(if (option.orientation == "landscape") 1.5f else 0.67f).background(Color(0xFFF2F3F5))) {
            if (option.thumbPath.isNotBlank()) {
                // Trimming both sides leaves exactly one slash at the join, whether or not baseUrl
                // ends with one or thumbPath starts with one. A blank thumbPath loads nothing and
                // leaves only the background.
                CoilImage(uri = baseUrl.trimEnd('/') + "/" + option.thumbPath.trimStart('/'), modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            }
            if (applied) {
                // Any non-blank value other than the two orientations still shows a tag, using the
                // generic applied label.
                val tag = when (option.appliedAs) { "landscape" -> "横版"; "portrait" -> "竖版"; else -> "已应用" }
                // Only the bottom-start corner is rounded, so the tag sits flush in the top-end
                // corner as a tab.
                Text(tag, color = Color.White, fontSize = 9.sp, modifier = Modifier.align(Alignment.TopEnd).background(primary, RoundedCornerShape(bottomStart = 6.dp)).padding(horizontal = 4.dp, vertical = 1.dp))
            }
        }
        Text(option.name, color = textPrimary, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 4.dp))
    }
}
