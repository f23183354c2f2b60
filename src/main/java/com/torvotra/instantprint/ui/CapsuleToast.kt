package com.torvotra.instantprint.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.torvotra.instantprint.ui.components.TorvotraToastHost
import com.torvotra.instantprint.ui.screens.connectionToastShown
import kotlinx.coroutines.delay

/** 胶囊提示：屏幕下方居中显示 [message]，[durationMs] 后调用 onDismiss。 */
@Composable
fun CapsuleToast(message: String, onDismiss: () -> Unit, durationMs: Long = 2200L) {
    val dismiss by rememberUpdatedState(onDismiss)
    LaunchedEffect(message) {
        delay(durationMs)
        dismiss()
    }
    Box(Modifier.fillMaxSize().padding(bottom = 96.dp), contentAlignment = Alignment.BottomCenter) {
        Text(
            message,
            color = Color.White,
            fontSize = 13.sp,
            modifier = Modifier
                .background(Color(0xE6333333), RoundedCornerShape(50))
                .padding(horizontal = 18.dp, vertical = 10.dp),
        )
    }
}

/** Dialog windows now open that draw the app's messages, latest last; while none is, MainActivity draws them. */
internal val messageDialogs = mutableStateListOf<Any>()

/**
 * The app's messages (MainViewModel's toast and [com.torvotra.instantprint.ui.components.TorvotraToast]) drawn in this
 * dialog window while it is the latest open one, so that they show above it and still once.
 */
@Composable
fun DialogMessageHost() {
    val key = remember { Any() }
    DisposableEffect(key) {
        messageDialogs += key
        onDispose { messageDialogs -= key }
    }
    if (messageDialogs.lastOrNull() !== key) return
    val model = viewModel<MainViewModel>()
    val toastMessage by model.toastMessage.collectAsStateWithLifecycle()
    if (!connectionToastShown) toastMessage?.let { CapsuleToast(it, onDismiss = { model.clearToastMessage() }) }
    TorvotraToastHost()
}
