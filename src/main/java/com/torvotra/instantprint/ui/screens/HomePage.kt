/*
 * Renders a native settings page from grouped rows and hosts three dialogs: log upload, password
 * change and real-name verification. Rows that open pages call onOpen with a key. Rows that open
 * dialogs set the local openDialog state. The dialog parameter seeds openDialog and seeds it again
 * whenever it changes. The "log" key goes to its own flag, showUploadLogConfirm, because the
 * upload dialog tracks its busy state separately. Server results come back through viewModel
 * callbacks that show a toast and close a dialog only on success.
 */
package com.torvotra.instantprint.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.torvotra.instantprint.ui.MainViewModel
import com.torvotra.instantprint.ui.changePassword
import com.torvotra.instantprint.ui.confirmRealnameVerify
import com.torvotra.instantprint.ui.friendlyNetworkError
import com.torvotra.instantprint.ui.initRealnameVerify
import com.torvotra.instantprint.ui.showToast
import com.torvotra.instantprint.ui.theme.textPrimary
import kotlinx.coroutines.launch

/**
 * 原生「我的」页：H5 抽屉不可用时的个人中心，也承载实名认证、修改密码与上传运行日志的弹窗。
 * [dialog] 为 "realname" / "password" / "log" 时进入即打开对应弹窗。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(viewModel: MainViewModel, onBack: () -> Unit, onOpen: (String) -> Unit, dialog: String? = null) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val user by viewModel.currentUser.collectAsStateWithLifecycle()
    // Keyed on dialog, so a new value from the caller (e.g. "home" becoming "log") replaces
    // whatever the user had open.
    var openDialog by remember(dialog) { mutableStateOf(dialog) }
    // These states are passed as MutableState objects to runUploadLogs. uploadLogResult, empty at
    // first, is shown as the trailing text of the log row.
    val isUploadingLog = remember { mutableStateOf(false) }
    val showUploadLogConfirm = remember { mutableStateOf(false) }
    val uploadLogResult = remember { mutableStateOf("") }
    // Runs during composition. Clearing openDialog makes it fire once, so cancelling the confirm
    // later does not bring it back on the next recomposition.
    if (openDialog == "log") { showUploadLogConfirm.value = true; openDialog = null }

    Column(Modifier.fillMaxSize().background(Color(0xFFF5F6F7))) {
        // Blank names are skipped in order: nickname, then username, then 未登录. For example,
        // nickname "  " with username "u1" shows "u1".
        TopAppBar(
            title = { Text(user?.customNickname?.takeIf { it.isNotBlank() } ?: user?.username?.takeIf { it.isNotBlank() } ?: "未登录", color = textPrimary, fontSize = 17.sp) },
            navigationIcon = { IconButton(onClick = onBack, content = backIcon) },
        )
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            SettingsGroup("账号") {
                AccountRow("账号与安全", "") { onOpen("account") }
                // Shows 已认证 only when the flag is exactly true. A null user or a null flag shows
                // 未认证.
                AccountRow("实名认证", if (user?.realNameVerified == true) "已认证" else "未认证") { openDialog = "realname" }
                AccountRow("修改密码", "") { openDialog = "password" }
            }
            SettingsGroup("设置") {
                AccountRow("传输偏好", "") { onOpen("transferPrefs") }
                AccountRow("存储清理", "") { onOpen("clean") }
                AccountRow("照片生涯记录", "") { onOpen("lifecycle") }
                AccountRow("检查更新", "") { onOpen("update") }
            }
            SettingsGroup("关于") {
                AccountRow("用户服务协议", "") { onOpen("agreement") }
                AccountRow("上传运行日志", uploadLogResult.value) { showUploadLogConfirm.value = true }
            }
        }
    }

    if (showUploadLogConfirm.value) {
        // Tapping outside does nothing while an upload runs. The confirm button sets
        // isUploadingLog before launching, so it disables at once and a second tap cannot start
        // another coroutine.
        AlertDialog(
            onDismissRequest = { if (!isUploadingLog.value) showUploadLogConfirm.value = false },
            title = ComposableSingletonsHomeScreenKt.uploadLogsTitle,
            text = ComposableSingletonsHomeScreenKt.uploadLogsMessage,
            confirmButton = {
                TextButton(
                    enabled = !isUploadingLog.value,
                    onClick = {
                        isUploadingLog.value = true
                        scope.launch { runUploadLogs(context, viewModel, isUploadingLog, showUploadLogConfirm, uploadLogResult) }
                    },
                ) { Text(if (isUploadingLog.value) "上传中…" else "上传") }
            },
            dismissButton = { TextButton(onClick = { showUploadLogConfirm.value = false }, content = ComposableSingletonsHomeScreenKt.uploadLogsCancelLabel) },
        )
    }

    // The field states are remembered inside this branch, so they are discarded when the dialog
    // closes and start empty on the next open.
    if (openDialog == "password") {
        var oldPwd by remember { mutableStateOf("") }
        var newPwd by remember { mutableStateOf("") }
        var confirmPwd by remember { mutableStateOf("") }
        // Confirm is enabled only when the old password is not blank, the new one has at least 6
        // characters and it equals the confirmation. For example, "abc12" (5 characters) keeps the
        // button disabled.
        AlertDialog(
            onDismissRequest = { openDialog = null },
            title = { Text("修改密码") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(oldPwd, { oldPwd = it }, label = ComposableSingletonsHomeScreenKt.oldPasswordLabel, singleLine = true, visualTransformation = PasswordVisualTransformation())
                    OutlinedTextField(newPwd, { newPwd = it }, label = ComposableSingletonsHomeScreenKt.newPasswordLabel, singleLine = true, visualTransformation = PasswordVisualTransformation())
                    OutlinedTextField(confirmPwd, { confirmPwd = it }, label = ComposableSingletonsHomeScreenKt.confirmNewPasswordLabel, singleLine = true, visualTransformation = PasswordVisualTransformation())
                }
            },
            confirmButton = {
                TextButton(
                    enabled = oldPwd.isNotBlank() && newPwd.length >= 6 && newPwd == confirmPwd,
                    onClick = {
                        viewModel.changePassword(oldPwd, newPwd) { r ->
                            viewModel.showToast(if (r.isSuccess) "密码已修改" else "修改失败：${r.exceptionOrNull()?.message ?: ""}")
                            // On failure the dialog stays open with the typed values, so the user
                            // can retry. The toast shows the exception message, or nothing after
                            // the colon if there is none.
                            if (r.isSuccess) openDialog = null
                        }
                    },
                ) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { openDialog = null }, content = ComposableSingletonsHomeScreenKt.changePasswordCancelLabel) },
        )
    }

    // A two-step flow held in branch-local state. While certifyId is null the confirm button
    // starts verification; once it is set, the button confirms the result instead.
    if (openDialog == "realname") {
        var realName by remember { mutableStateOf("") }
        var idCard by remember { mutableStateOf("") }
        // refusal holds the error line shown in red; null hides it.
        var certifyId by remember { mutableStateOf<String?>(null) }
        var refusal by remember { mutableStateOf<String?>(null) }
        AlertDialog(
            onDismissRequest = { openDialog = null },
            title = { Text("实名认证") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(realName, { realName = it }, label = ComposableSingletonsHomeScreenKt.realNameLabel,
                        leadingIcon = ComposableSingletonsHomeScreenKt.realNameIcon, singleLine = true)
                    // Input is cut to 18 characters, so pasting 20 keeps the first 18. Starting
                    // requires exactly 18 and a non-blank name.
                    OutlinedTextField(idCard, { idCard = it.take(18) }, label = ComposableSingletonsHomeScreenKt.idCardLabel,
                        leadingIcon = ComposableSingletonsHomeScreenKt.idCardIcon, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii))
                    // The face-scan hint appears only after the start call has succeeded.
                    if (certifyId != null) Text("请在打开的页面完成刷脸认证，完成后点「已完成认证」", fontSize = 13.sp, color = Color(0xFF8E8E93))
                    refusal?.let { Text(it, fontSize = 13.sp, color = Color(0xFFE53935)) }
                }
            },
            confirmButton = {
                val id = certifyId
                if (id == null) {
                    // Each reply resets refusal: a friendly error on failure, null on success. On
                    // success, orEmpty makes certifyId non-null even when certify_id is missing,
                    // so the dialog moves to the confirm step. A non-blank verify_url is opened
                    // with ACTION_VIEW. If startActivity throws, the dialog goes back to the start
                    // step and shows an error.
                    TextButton(enabled = realName.isNotBlank() && idCard.length == 18, onClick = {
                        viewModel.initRealnameVerify(realName.trim(), idCard.trim()) { r ->
                            refusal = r.exceptionOrNull()?.let(::friendlyNetworkError)
                            r.onSuccess { d ->
                                certifyId = d.certify_id.orEmpty()
                                d.verify_url?.takeIf { it.isNotBlank() }?.let { url ->
                                    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                                        .onFailure { certifyId = null; refusal = "无法打开认证页面" }
                                }
                            }
                        }
                    }) { Text("开始认证") }
                } else {
                    // Sends the held certify id with the trimmed name and number. Only
                    // real_name_verified == true counts as done. A failed Result or a false flag
                    // both show 尚未完成认证 and leave the dialog open for another try.
                    TextButton(onClick = {
                        viewModel.confirmRealnameVerify(id, realName.trim(), idCard.trim()) { r ->
                            viewModel.showToast(if (r.getOrNull()?.real_name_verified == true) "实名认证成功" else "尚未完成认证")
                            if (r.getOrNull()?.real_name_verified == true) openDialog = null
                        }
                    }) { Text("已完成认证") }
                }
            },
            dismissButton = { TextButton(onClick = { openDialog = null }, content = ComposableSingletonsHomeScreenKt.realNameCancelLabel) },
        )
    }
}
