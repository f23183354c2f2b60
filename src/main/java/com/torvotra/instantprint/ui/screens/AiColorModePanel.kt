package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.torvotra.instantprint.ui.theme.primary

/** 自动调色强度选项：标签 → 强度值。 */
private val autoColorOptions = listOf("低" to 0.25f, "中" to 0.50f, "高" to 1.00f)

@Composable
fun AiColorModePanel(isBusy: Boolean, onDismiss: () -> Unit, onApply: (Float) -> Unit) {
    // 0.5f equals the "中" option, so that segment starts selected. The state resets each time the
    // dialog enters composition.
    var strength by remember { mutableFloatStateOf(0.5f) }
    // The platform width is disabled, so the 20dp horizontal padding sets the side margins.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(modifier = Modifier.padding(horizontal = 20.dp).clip(RoundedCornerShape(16.dp)).background(Color(0xFF1C1C1E)).padding(18.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
                Text("AI 调色", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Medium)
                // Dismissing does not undo a strength that was already applied.
                TextButton(onClick = onDismiss) { Text("取消", color = Color(0xFF9A9A9A)) }
            }
            Text(if (isBusy) "正在调色…" else "自动调色强度", color = Color(0xFF9A9A9E), fontSize = 12.sp, modifier = Modifier.padding(bottom = 12.dp))
            // Each tap applies at once with no confirm step, and tapping the selected segment
            // calls onApply again. Taps are ignored while busy.
            AutoColorStrengthPicker(strength, enabled = !isBusy) { strength = it; onApply(it) }
        }
    }
}

/** 自动调色强度选择——分段按钮。 */
@Composable
fun AutoColorStrengthPicker(strength: Float, enabled: Boolean, onSelect: (Float) -> Unit) {
    // selectableGroup with Role.RadioButton makes accessibility services read the three segments
    // as one radio group.
    Row(modifier = Modifier.fillMaxWidth().selectableGroup(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        autoColorOptions.forEach { (label, value) ->
            val selected = strength == value
            val shape = RoundedCornerShape(10.dp)
            Box(
                modifier = Modifier.weight(1f).heightIn(min = 44.dp).clip(shape)
                    .background(if (selected) primary.copy(alpha = 0.16f) else Color(0xFF2C2C2E))
                    .border(1.dp, if (selected) primary else Color.Transparent, shape)
                    .selectable(selected = selected, enabled = enabled, onClick = { onSelect(value) }, role = Role.RadioButton),
                contentAlignment = Alignment.Center,
            ) {
                Text(label, color = if (selected) primary else Color(0xFFE5E5EA), fontSize = 14.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
            }
        }
    }
}
