/*
 * Renders the account and security screen from the view model's current user flow, with one row
 * per field and four flags that each decide whether one dialog is shown. Row taps only flip these
 * flags. The dialogs composed after the layout read the flags and call the view model's nickname,
 * phone-binding, account-deletion or logout actions. Avatar changes go through the system photo
 * picker and reach the view model only when an image was actually chosen.
 */
package com.torvotra.instantprint.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.torvotra.instantprint.ui.MainViewModel
import com.torvotra.instantprint.ui.changeAvatar
import com.torvotra.instantprint.ui.logout
import com.torvotra.instantprint.ui.theme.textPrimary
import com.torvotra.instantprint.ui.updateNickname
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 账号与安全：账号信息、更换头像、修改昵称、绑定手机、注销账号、退出登录。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountDetailScreen(viewModel: MainViewModel, onBack: () -> Unit) {
    // Collected with lifecycle awareness, so the rows refresh when the view model publishes a new
    // user. A null user shows empty or default values in every row.
    val user by viewModel.currentUser.collectAsStateWithLifecycle()
    // Each flag drives one dialog and each dialog clears only its own flag, so the flags are
    // independent of one another.
    var editNickname by remember { mutableStateOf(false) }
    var showBindPhone by remember { mutableStateOf(false) }
    var showDelete by remember { mutableStateOf(false) }
    var confirmLogout by remember { mutableStateOf(false) }
    // 系统图片选择器；取消时不更换
    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri -> uri?.let(viewModel::changeAvatar) }

    Column(Modifier.fillMaxSize().background(Color(0xFFF5F6F7))) {
        TopAppBar(
            title = { Text("账号与安全", color = textPrimary, fontSize = 17.sp) },
            navigationIcon = { IconButton(onClick = onBack, content = ComposableSingletonsAccountDetailScreenKt.backIcon) },
        )
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Read once into a local so every row uses the same user snapshot. The rows still need
            // safe calls because the value may be null.
            val u = user
            SettingsGroup("账号信息") {
                AccountRow("头像", "") { avatarPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
                // Shows customNickname unless it is null or blank, then falls back to username,
                // then to an empty string; e.g. customNickname " " with username "abc" shows
                // "abc".
                AccountRow("昵称", u?.customNickname?.takeIf { it.isNotBlank() } ?: u?.username.orEmpty()) { editNickname = true }
                AccountRow("账号", u?.account.orEmpty())
                // A blank phone is treated like a missing one and shows 未绑定. Tapping opens the
                // bind dialog either way.
                AccountRow("手机号", u?.phone?.takeIf { it.isNotBlank() } ?: "未绑定") { showBindPhone = true }
                // The member type text comes from the repository held by the view model; with no
                // user the row is empty.
                AccountRow("会员", u?.let { viewModel.userRepository.getMemberTypeText(it.memberType) }.orEmpty())
                // expiryDate is treated as epoch milliseconds and formatted as year-month-day in
                // the China locale; null shows --.
                AccountRow("到期时间", u?.expiryDate?.let { SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date(it)) } ?: "--")
                // Only an explicit true counts as verified; a null user or false both show 未认证.
                AccountRow("实名认证", if (u?.realNameVerified == true) "已认证" else "未认证")
            }
            SettingsGroup("账号操作") {
                AccountRow("注销账号", "") { showDelete = true }
                AccountRow("退出登录", "") { confirmLogout = true }
            }
        }
    }

    if (editNickname) {
        // The draft is remembered inside this branch, so it is created when the dialog opens and
        // discarded when it closes. Reopening starts again from the stored customNickname, not
        // from the username shown in the row.
        var draft by remember { mutableStateOf(user?.customNickname.orEmpty()) }
        // Typing is cut to 24 characters as it is entered, and Save stays disabled while the draft
        // is blank. The saved value is trimmed, so "  Tom  " is stored as "Tom".
        AlertDialog(
            onDismissRequest = { editNickname = false },
            title = { Text("修改昵称") },
            text = { OutlinedTextField(value = draft, onValueChange = { draft = it.take(24) }, singleLine = true) },
            confirmButton = {
                TextButton(onClick = { viewModel.updateNickname(draft.trim()); editNickname = false }, enabled = draft.isNotBlank()) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { editNickname = false }, content = ComposableSingletonsAccountDetailScreenKt.cancelLabel) },
        )
    }
    if (showBindPhone) {
        // Both dismissal and a successful bind only hide the dialog; the callbacks do nothing else
        // here.
        BindPhoneDialog(viewModel, user?.phone, onDismiss = { showBindPhone = false }, onBound = { showBindPhone = false })
    }
    if (showDelete) {
        // Only a dismiss callback is passed, so this screen does not navigate away by itself after
        // an account deletion.
        DeleteAccountDialog(viewModel, onDismiss = { showDelete = false })
    }
    if (confirmLogout) {
        // Confirming clears the flag first, then calls logout and onBack in that order, so logout
        // is requested before the screen is left.
        AlertDialog(
            onDismissRequest = { confirmLogout = false },
            title = { Text("退出登录") },
            text = { Text("确定退出当前账号？") },
            confirmButton = { TextButton(onClick = { confirmLogout = false; viewModel.logout(); onBack() }) { Text("退出", color = Color(0xFFE53935)) } },
            dismissButton = { TextButton(onClick = { confirmLogout = false }, content = ComposableSingletonsAccountDetailScreenKt.cancelLabel) },
        )
    }
}

/**
 * Draws the label on the left, taking the remaining width, and a grey value on the right. With a
 * null onClick the row is not clickable and shows no chevron, so read-only rows such as 账号 look
 * different from editable ones.
 */
@Composable
internal fun AccountRow(label: String, value: String, onClick: (() -> Unit)? = null) {
    Row(
        Modifier.fillMaxWidth().let { if (onClick != null) it.clickable(onClick = onClick) else it }.padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = textPrimary, fontSize = 15.sp, modifier = Modifier.weight(1f))
        Text(value, color = Color(0xFF8E8E93), fontSize = 14.sp)
        if (onClick != null) Text("  ›", color = Color(0xFFC7C7CC), fontSize = 16.sp)
    }
}
