/*
 * Shows a bottom-sheet form that asks only for an album name and passes it to the view model's
 * createAlbum extension, with subtitle, date and location empty and both image URIs null. The
 * local submit function and the button share two remembered states: the typed name and an
 * isCreating flag. After submit sets isCreating, the button is disabled, dismiss requests are
 * ignored and a spinner replaces the label. This lasts until the onSuccess callback clears the
 * flag and passes the new album's index to onCreated.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.torvotra.instantprint.ui.PhotoLiveViewModel
import com.torvotra.instantprint.ui.components.Toast
import com.torvotra.instantprint.ui.createAlbum
import com.torvotra.instantprint.ui.theme.Primary
import com.torvotra.instantprint.ui.theme.TextSecondary

/**
 * 只需填写相册名称的创建相册底部弹窗，其它字段都以空值交给 [createAlbum]。
 * 其他信息可在创建后到相册管理里修改。
 */
@Composable
fun CreateAlbumDialog(
    viewModel: PhotoLiveViewModel,
    onDismiss: () -> Unit,
    onCreated: (Int) -> Unit,
    avoidFloatingBottomNav: Boolean = true,
) {
    // The context is read here during composition because submit runs later from a click handler,
    // where composition locals cannot be read.
    val context = LocalContext.current
    // Holds the raw text, including any leading or trailing spaces; trimming happens only when the
    // name is submitted.
    var name by remember { mutableStateOf("") }
    // Set to true just before createAlbum is called and cleared only inside onSuccess, so it marks
    // a request in flight.
    var isCreating by remember { mutableStateOf(false) }

    // Declared as a local function so it closes over name, isCreating and context; the button
    // passes it as ::submit.
    fun submit() {
        // Makes a repeated call do nothing while a request is pending, separate from the button's
        // enabled flag.
        if (isCreating) return
        // isBlank rejects whitespace-only input, so three spaces show the toast and send no
        // request; the trimmed name below is therefore never empty.
        if (name.isBlank()) {
            Toast.makeText(context, "请填写相册名称", Toast.LENGTH_SHORT).show()
            return
        }
        // Setting the flag before the call matters: if onSuccess ran synchronously, it would clear
        // the flag afterwards instead of being overwritten.
        isCreating = true
        // 只提交去掉首尾空白的相册名，其余信息留空
        viewModel.createAlbum(
            name = name.trim(),
            subtitle = "",
            eventDate = "",
            location = "",
            backgroundUri = null,
            coverUri = null,
            onSuccess = { albumIndex ->
                isCreating = false
                onCreated(albumIndex)
            },
        )
    }

    // Dismiss requests are dropped while isCreating is true, so the sheet stays open until
    // onSuccess clears the flag.
    BottomSheetContainer(
        heightFraction = 0.80f,
        avoidFloatingBottomNav = avoidFloatingBottomNav,
        onDismiss = { if (!isCreating) onDismiss() },
    ) {
        Text(
            text = "创建相册",
            color = Color(0xFF1C1C1E),
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = "起个名字就能建好，其他信息之后可在相册管理里修改",
            modifier = Modifier.fillMaxWidth(),
            color = TextSecondary,
            fontSize = 12.sp,
        )
        Spacer(Modifier.height(14.dp))
        // Every edit is stored as is, and singleLine keeps the name on one line.
        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("例如：周末摄影社 1224", fontSize = 12.sp) },
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = Color(0xFFF8F9FB),
                unfocusedContainerColor = Color(0xFFF8F9FB),
                cursorColor = Primary,
                focusedBorderColor = Primary,
                unfocusedBorderColor = Color(0xFFE5E5EA),
            ),
        )
        Spacer(Modifier.height(16.dp))
        // The remembered source is shared by the clickable and collectIsPressedAsState, so the
        // press state feeds the scale animation.
        val btnSource = remember { MutableInteractionSource() }
        val btnPressed by btnSource.collectIsPressedAsState()
        // The scale animates from 1 to 0.97 over 120 ms while pressed, so the 50 dp button is
        // drawn about 48.5 dp tall without changing its layout size.
        val btnScale by animateFloatAsState(
            targetValue = if (btnPressed) 0.97f else 1f,
            animationSpec = tween(120),
            label = "createBtnPressScale",
        )
        // graphicsLayer comes before clip and background, so the scale applies to the rounded
        // gradient. indication = null leaves the scale as the only press feedback.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .graphicsLayer { scaleX = btnScale; scaleY = btnScale }
                .clip(RoundedCornerShape(25.dp))
                .background(
                    Brush.horizontalGradient(listOf(Color(0xFF60A5FA), Primary)),
                )
                .clickable(
                    interactionSource = btnSource,
                    indication = null,
                    enabled = !isCreating,
                    onClick = ::submit,
                )
                .height(50.dp),
            contentAlignment = Alignment.Center,
        ) {
            // While a request is in flight, a small white spinner and text replace the plain
            // label.
            if (isCreating) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = Color.White,
                    strokeWidth = 2.dp,
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = "创建中...",
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                }
            } else {
                Text(
                    text = "创建相册",
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        // Adds a final gap below the button at the bottom of the sheet content.
        Spacer(Modifier.height(6.dp))
    }
}
