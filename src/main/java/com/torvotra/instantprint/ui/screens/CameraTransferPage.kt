package com.torvotra.instantprint.ui.screens

// 文件名不用 CameraTransferScreen.kt：Compose 编译器为该文件生成的 ComposableSingletons$CameraTransferScreenKt 会与现有的同名对象冲突

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.torvotra.instantprint.data.model.CameraPhoto
import com.torvotra.instantprint.ui.MainViewModel
import com.torvotra.instantprint.ui.openCameraBrowse
import com.torvotra.instantprint.ui.theme.Primary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 相机传来的一张照片全屏查看：打印或跳过；「读取相机照片」打开相机存储卡浏览。
 */
@Composable
fun CameraTransferScreen(
    viewModel: MainViewModel,
    photo: CameraPhoto,
    onPrint: () -> Unit,
    onSkip: () -> Unit,
    onClose: () -> Unit,
) {
    var bitmap by remember(photo.id) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(photo.id) {
        val path = photo.originalPath?.takeIf { it.isNotBlank() } ?: photo.thumbnailPath?.takeIf { it.isNotBlank() }
        if (path != null) {
            bitmap = withContext(Dispatchers.IO) {
                val opts = BitmapFactory.Options().apply { inSampleSize = 2 }
                runCatching { BitmapFactory.decodeFile(path, opts)?.asImageBitmap() }.getOrNull()
            }
        }
    }

    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            bitmap?.let { Image(it, contentDescription = photo.name, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit) }
            Row(
                Modifier.fillMaxWidth().statusBarsPadding().padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onClose, content = `ComposableSingletons$CameraTransferScreenKt`.`lambda$-515136838`)
                Text(photo.name, color = Color.White, fontSize = 14.sp, modifier = Modifier.weight(1f))
                Surface(
                    onClick = { viewModel.openCameraBrowse() },
                    shape = RoundedCornerShape(999.dp),
                    color = Color.White,
                    content = `ComposableSingletons$CameraTransferScreenKt`.`lambda$-1415081532`,
                )
            }
            Row(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth().navigationBarsPadding().padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedButton(
                    onClick = onSkip,
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White),
                    content = `ComposableSingletons$CameraTransferScreenKt`.`lambda$-1653690969`,
                )
                Spacer(Modifier.width(12.dp))
                Button(
                    onClick = onPrint,
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = Primary),
                ) { Text("打印", fontSize = 16.sp) }
            }
        }
    }
}
