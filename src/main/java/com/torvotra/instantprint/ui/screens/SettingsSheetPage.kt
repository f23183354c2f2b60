package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.torvotra.instantprint.data.camera.UsbConnectionMode
import com.torvotra.instantprint.ui.MainActivity
import com.torvotra.instantprint.ui.MainViewModel
import com.torvotra.instantprint.ui.PhotoLiveUploadMode
import com.torvotra.instantprint.ui.PhotoLiveViewModel
import com.torvotra.instantprint.ui.setBackgroundRunEnabled
import com.torvotra.instantprint.ui.setLowPerfMode
import com.torvotra.instantprint.ui.setUsbConnectionMode
import com.torvotra.instantprint.ui.theme.primary
import com.torvotra.instantprint.ui.theme.textPrimary
import com.torvotra.instantprint.ui.theme.textSecondary

/**
 * 传输偏好：相机连接方式、后台运行与上传、上传方式、低配模式、打印动画、断开震动。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsSheet(viewModel: MainViewModel, photoLiveViewModel: PhotoLiveViewModel, onBack: () -> Unit) {
    val activity = LocalContext.current as? MainActivity
    val usbMode by viewModel.usbConnectionMode.collectAsStateWithLifecycle()
    val ftpEnabled by viewModel.ftpCameraEnabled.collectAsStateWithLifecycle()
    val backgroundRun by viewModel.backgroundRunEnabled.collectAsStateWithLifecycle()
    val lowPerf by viewModel.lowPerfMode.collectAsStateWithLifecycle()
    val backgroundUpload by photoLiveViewModel.backgroundUpload.collectAsStateWithLifecycle()
    val uploadMode by photoLiveViewModel.uploadMode.collectAsStateWithLifecycle()
    // 本地存储里的开关，没有 Flow，在页面内记住当前值
    var printAnim by remember { mutableStateOf(viewModel.localStorage.isPrintAnimationEnabled()) }
    var vibration by remember { mutableStateOf(viewModel.localStorage.isUsbDisconnectVibrationEnabled()) }

    Column(Modifier.fillMaxSize().background(Color(0xFFF5F6F7))) {
        TopAppBar(
            title = ComposableSingletonsSettingsSheetKt.transferPrefsTitle,
            navigationIcon = { IconButton(onClick = onBack, content = ComposableSingletonsSettingsSheetKt.backIcon) },
            actions = { ComposableSingletonsSettingsSheetKt.noActions() },
        )
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            SettingsGroup("相机连接") {
                SettingsSwitch("USB 遥控拍摄", "边拍边传，支持遥控快门与实时取景", usbMode == UsbConnectionMode.REMOTE_SHOOT) {
                    viewModel.setUsbConnectionMode(if (it) UsbConnectionMode.REMOTE_SHOOT else UsbConnectionMode.OFF, activity)
                }
                SettingsSwitch("MTP 读卡模式", "按文件读取相机存储卡", usbMode == UsbConnectionMode.MTP) {
                    viewModel.setUsbConnectionMode(if (it) UsbConnectionMode.MTP else UsbConnectionMode.OFF, activity)
                }
                SettingsSwitch("Wi-Fi 相机（FTP）", "相机通过 Wi-Fi 把照片上传到手机", ftpEnabled) { viewModel.setFtpCameraEnabled(it) }
                SettingsSwitch("断开时震动", "相机连接断开时震动提醒", vibration) {
                    vibration = it
                    viewModel.localStorage.setUsbDisconnectVibrationEnabled(it)
                }
            }
            SettingsGroup("后台") {
                SettingsSwitch("后台运行", "锁屏或切到后台时保持连接", backgroundRun) {
                    viewModel.setBackgroundRunEnabled(it, activity)
                    photoLiveViewModel.setBackgroundUpload(it)
                }
                SettingsSwitch("后台上传", "切到后台时继续上传照片", backgroundUpload) { photoLiveViewModel.setBackgroundUpload(it) }
            }
            SettingsGroup("照片直播上传方式") {
                PhotoLiveUploadMode.entries.forEach { mode ->
                    Row(
                        Modifier.fillMaxWidth().clickable { photoLiveViewModel.setUploadMode(mode) },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = uploadMode == mode, onClick = { photoLiveViewModel.setUploadMode(mode) })
                        Text(mode.label, color = textPrimary, fontSize = 15.sp)
                    }
                }
            }
            SettingsGroup("其他") {
                SettingsSwitch("低配模式", "减少动画与预加载，适合性能较弱的手机", lowPerf) { viewModel.setLowPerfMode(it) }
                SettingsSwitch("打印动画", "送打时播放出纸动画", printAnim) {
                    printAnim = it
                    viewModel.localStorage.savePrintAnimationEnabled(it)
                }
            }
        }
    }
}

@Composable
internal fun SettingsGroup(title: String, content: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth().background(Color.White, androidx.compose.foundation.shape.RoundedCornerShape(12.dp)).padding(horizontal = 14.dp, vertical = 10.dp)) {
        Text(title, color = textSecondary, fontSize = 13.sp, modifier = Modifier.padding(bottom = 4.dp))
        content()
    }
}

@Composable
internal fun SettingsSwitch(title: String, desc: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = textPrimary, fontSize = 15.sp)
            Text(desc, color = textSecondary, fontSize = 12.sp)
        }
        Switch(checked = checked, onCheckedChange = onChange, colors = SwitchDefaults.colors(checkedTrackColor = primary))
    }
}
