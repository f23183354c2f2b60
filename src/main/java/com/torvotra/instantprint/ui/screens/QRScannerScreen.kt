/*
 * Runs a full-screen QR scanner on the legacy Camera API. The camera is opened once in
 * composition, a TextureView starts the preview when its surface is ready, and each preview frame
 * goes through decodeQrFrame until one decodes. The DisposableEffect owns the camera's lifecycle:
 * it installs the frame callback and, on leaving, removes it, stops the preview and releases the
 * camera. When no camera can be opened, only the hint and the close button show.
 */
package com.torvotra.instantprint.ui.screens

import android.graphics.SurfaceTexture
import android.view.TextureView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/**
 * 扫码连接电脑：后置相机的预览帧（NV21）逐帧交给 zxing 解码，读到第一个二维码即回调 [onScanResult]。
 */
@Suppress("DEPRECATION")
@Composable
fun QRScannerScreen(onScanResult: (String) -> Unit, onClose: () -> Unit) {
    // rememberUpdatedState lets the frame callback call the newest onScanResult without re-keying
    // the effect.
    val latestResult by rememberUpdatedState(onScanResult)
    // Camera.open() returns null when there is no back camera and throws when it cannot connect;
    // both cases end as null here.
    val camera = remember { runCatching { android.hardware.Camera.open() }.getOrNull() }
    DisposableEffect(camera) {
        // done stops decoding after the first hit, because frames keep arriving until the effect
        // is disposed.
        var done = false
        camera?.setPreviewCallback { data, cam ->
            if (done || data == null) return@setPreviewCallback
            // Reading the parameters is wrapped, so a frame whose size cannot be read is skipped
            // instead of throwing.
            val size = runCatching { cam.parameters.previewSize }.getOrNull() ?: return@setPreviewCallback
            decodeQrFrame(data, size.width, size.height)?.let {
                done = true
                latestResult(it)
            }
        }
        onDispose {
            camera?.run {
                setPreviewCallback(null)
                runCatching { stopPreview() }
                release()
            }
        }
    }

    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
        if (camera != null) {
            AndroidView(
                factory = { ctx ->
                    TextureView(ctx).apply {
                        surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                                runCatching {
                                    // setDisplayOrientation only rotates what is shown; the frames
                                    // handed to the callback keep the sensor orientation.
                                    camera.setDisplayOrientation(90)
                                    camera.setPreviewTexture(surface)
                                    camera.startPreview()
                                }
                            }
                            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}
                            // Returning true lets the TextureView release the SurfaceTexture
                            // itself after this call.
                            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean = true
                            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
                        }
                    }
                },
                modifier = Modifier.fillMaxSize(),
            )
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Box(Modifier.size(240.dp).border(2.dp, Color.White, RoundedCornerShape(12.dp)))
            Spacer(Modifier.height(16.dp))
            Text(
                if (camera != null) "将电脑上显示的二维码放入框内" else "无法打开相机",
                color = Color.White,
                fontSize = 14.sp,
            )
        }
        IconButton(onClick = onClose, modifier = Modifier.align(Alignment.TopStart).statusBarsPadding().padding(8.dp)) {
            Icon(Icons.Default.Close, contentDescription = "关闭", tint = Color.White)
        }
    }
}

/** 解码一帧 NV21 预览数据中的二维码；没有二维码时返回 null */
internal fun decodeQrFrame(nv21: ByteArray, width: Int, height: Int): String? = runCatching {
    // NV21 starts with a full-resolution Y plane, so the source reads the first width × height
    // bytes as luminance and ignores the chroma after them. For a 1280 × 720 frame that is 921,600
    // bytes.
    val source = PlanarYUVLuminanceSource(nv21, width, height, 0, 0, width, height, false)
    QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
}.getOrNull()
