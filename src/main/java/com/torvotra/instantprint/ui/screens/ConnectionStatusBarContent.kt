/*
 * Draws one clickable status row for the print page and draws nothing when isVisible is false. A
 * colored dot, or a small spinner while loading, summarizes the connection state. A single-line
 * text joins the label, the status and the first printer name. The three counts are shown on the
 * right. The dot color is chosen by checking error, then offline, then busy, in that order.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvotra.instantprint.ui.PcPrinterInfo
import com.torvotra.instantprint.ui.theme.error
import com.torvotra.instantprint.ui.theme.success
import com.torvotra.instantprint.ui.theme.textPrimary
import com.torvotra.instantprint.ui.theme.textSecondary
import com.torvotra.instantprint.ui.theme.warning

/**
 * 打印页顶部的连接状态条：状态点（在线/忙/出错）、状态文字与打印机、三项计数；点按交给 [onClick]。
 * [isVisible] 为 false 时不显示。
 */
@Composable
internal fun ConnectionStatusBarContent(
    primaryCount: Int,
    secondaryCount: Int,
    tertiaryCount: Int,
    connected: Boolean,
    printerInfo: PcPrinterInfo?,
    statusText: String,
    onClick: () -> Unit,
    isOnline: Boolean,
    isBusy: Boolean,
    canPrint: Boolean,
    hasError: Boolean,
    isLoading: Boolean,
    isVisible: Boolean,
    state: State<Any?>,
    timestamp: Long,
    label: String,
    columnScope: ColumnScope,
) {
    if (!isVisible) return
    // The first matching case wins. For example, hasError with connected false still gives the
    // error color, not grey.
    val dot = when {
        hasError -> error
        // Either no connection or offline gives grey.
        !connected || !isOnline -> Color(0xFFA0A5AD)
        // Reached only when connected and online. It gives the warning color if the printer is
        // busy or cannot print.
        isBusy || !canPrint -> warning
        else -> success
    }
    Row(
        Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(10.dp)).clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // While loading, a 10dp spinner takes the place of the 8dp dot.
        if (isLoading) CircularProgressIndicator(Modifier.size(10.dp), strokeWidth = 1.5.dp)
        else Box(Modifier.size(8.dp).background(dot, CircleShape))
        // Null when there is no printer info or its name list is empty. listOfNotNull then leaves
        // the name out.
        val printer = printerInfo?.displayNames?.firstOrNull()
        // A blank label turns into null and is dropped. With label "", status "S" and no printer,
        // the text is just "S". weight(1f) gives the counts their full width, so only this text
        // gets cut with an ellipsis.
        Text(
            listOfNotNull(label.ifBlank { null }, statusText, printer).joinToString(" · "),
            color = textPrimary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        // Shows the counts in parameter order, separated by slashes.
        Text("$primaryCount / $secondaryCount / $tertiaryCount", color = textSecondary, fontSize = 12.sp)
    }
}
