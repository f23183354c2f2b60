/*
 * Observes UpdateManager's update state and background-download flag with lifecycle awareness and
 * draws two independent pieces, which can show at the same time. While an update downloads in the
 * foreground, a progress card sits at the top, and its icon sends the download to the background.
 * When the gate reports the version as too low, a dialog asks for an update. Its confirm button is
 * disabled during a download. It installs an APK that is already downloaded; otherwise it checks
 * for an update, downloads any package found, or opens the gate's update link.
 */
package com.torvotra.instantprint.update

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.torvotra.instantprint.util.VersionGateState
import kotlinx.coroutines.launch
import java.io.File

/**
 * 更新浮层：版本过低时拦截（立即更新 = 检查并下载安装包，无可用安装包时打开下载链接），
 * 以及前台下载时的进度条（可隐藏到后台继续下载）。
 */
@Composable
fun UpdateOverlay(gate: VersionGateState?, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val state by UpdateManager.updateState.collectAsStateWithLifecycle()
    val background by UpdateManager.backgroundDownload.collectAsStateWithLifecycle()

    // The safe cast yields null in every other state, and both the card and the confirm button's
    // enabled flag depend on that.
    val downloading = state as? UpdateManager.UpdateState.Downloading
    // The card hides once the background flag turns true, which the icon at its end requests
    // through switchToBackgroundDownload.
    if (downloading != null && !background) {
        Box(Modifier.fillMaxSize().statusBarsPadding().padding(12.dp), contentAlignment = Alignment.TopCenter) {
            Column(Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(12.dp)).padding(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("正在下载新版本 ${downloading.progress}%", fontSize = 14.sp, modifier = Modifier.weight(1f))
                    IconButton(onClick = { UpdateManager.switchToBackgroundDownload() }) { updateOverlayIcon() }
                }
                // Progress is a percentage and is scaled here to 0..1, so 45 becomes 0.45.
                LinearProgressIndicator(progress = { downloading.progress / 100f }, modifier = Modifier.fillMaxWidth())
            }
        }
    }

    val downloaded = state as? UpdateManager.UpdateState.Downloaded
    // Comparing to true covers both a null gate and a false flag, and neither shows the dialog.
    if (gate?.tooLow == true) {
        AlertDialog(
            onDismissRequest = onDismiss,
            title = { updateOverlayVersionText() },
            text = {
                Column {
                    Text("当前版本已停止服务，请更新到 ${gate.requiredVersion} 或更高版本后继续使用。")
                    // The state is a delegated property, so it cannot be smart-cast, and the
                    // message is read through an explicit cast.
                    if (state is UpdateManager.UpdateState.Error) {
                        Spacer(Modifier.height(8.dp))
                        Text((state as UpdateManager.UpdateState.Error).message, color = Color(0xFFE53935), fontSize = 13.sp)
                    }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = downloading == null,
                    onClick = {
                        if (downloaded != null) {
                            // Returning early skips the check and download when a finished APK is
                            // already on hand.
                            UpdateManager.installApk(context, File(downloaded.apkPath))
                            return@TextButton
                        }
                        scope.launch {
                            // After an error the retry variant of the check runs, and otherwise
                            // the normal check runs.
                            if (state is UpdateManager.UpdateState.Error) checkUpdateOnOverlayAgain(context) else checkUpdateOnOverlay(context)
                            // This is read only after the check has returned, and null means no
                            // package is available to download.
                            val info = UpdateManager.currentUpdateInfo()
                            if (info != null) {
                                UpdateManager.downloadApk(context, info)
                            } else if (gate.updateUrl.isNotBlank()) {
                                // Any exception from starting the activity, such as there being no
                                // app to open the link, is swallowed, and the dialog stays up.
                                runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(gate.updateUrl))) }
                            }
                        }
                    },
                ) { updateNowText() }
            },
        )
    }
}
