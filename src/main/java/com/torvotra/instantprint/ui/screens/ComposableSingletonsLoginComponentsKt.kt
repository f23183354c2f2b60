/*
 * Supplies two fixed composable pieces for the login screens: a small copied-to-clipboard label
 * and a verifying-account hint. Each is a lambda built once when the object initializes and reused
 * by callers. The hint's AnimatedVisibilityScope receiver lets it serve directly as
 * AnimatedVisibility content, so it enters and leaves with that animation.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object ComposableSingletonsLoginComponentsKt {
    /**
     * The text is white and no background is drawn here, so its contrast depends on the container
     * the caller places it in.
     */
    internal val `lambda$-989489510`: @Composable ColumnScope.() -> Unit = {
        Text(text = "已复制到剪贴板", modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp), color = Color.White, fontSize = 12.sp)
    }

    internal val verifyingAccountHint: @Composable AnimatedVisibilityScope.() -> Unit = {
        Column(modifier = Modifier.padding(top = 16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // No progress value is passed, so the bar animates indefinitely instead of showing a
            // fraction.
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth().height(4.dp), color = BrandMint, trackColor = Color(0xFFE7F2EF))
            Spacer(modifier = Modifier.height(8.dp))
            Text(text = "正在验证账号...", color = Color(0xFF9AA5A2), fontSize = 12.sp)
        }
    }
}
