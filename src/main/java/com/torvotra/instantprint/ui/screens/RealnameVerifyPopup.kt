/*
 * Runs a two-step identity check in a dialog. The first button sends the trimmed name and ID
 * number to initRealnameVerify and stores the returned certify id, which switches the dialog to
 * its confirm step. confirm then calls confirmRealnameVerify with that id and closes the dialog
 * only when the result reports real_name_verified. If the start result is mock or has no verify
 * URL, confirm runs at once; otherwise the URL first opens in an in-app web dialog.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvotra.instantprint.ui.MainViewModel
import com.torvotra.instantprint.ui.components.AlertDialog
import com.torvotra.instantprint.ui.confirmRealnameVerify
import com.torvotra.instantprint.ui.initRealnameVerify
import com.torvotra.instantprint.ui.theme.textSecondary

/**
 * 实名认证弹窗：填姓名与身份证号发起认证；服务端给出认证页时在应用内打开，
 * 完成后点"我已完成认证"确认结果。认证通过后关闭。
 */
@Composable
fun RealnameVerifyPopup(mainViewModel: MainViewModel, onDismiss: () -> Unit) {
    var name by remember { mutableStateOf("") }
    var idCard by remember { mutableStateOf("") }
    var certifyId by remember { mutableStateOf<String?>(null) }
    var verifyUrl by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }

    // busy stays true until the callback arrives, which keeps the confirm button disabled. A
    // failure or an unverified result leaves the dialog open with a message.
    fun confirm(id: String) {
        busy = true
        mainViewModel.confirmRealnameVerify(id, name.trim(), idCard.trim()) { result ->
            busy = false
            result.onSuccess { if (it.real_name_verified) onDismiss() else message = "认证尚未完成，请完成认证后再确认" }
                .onFailure { message = it.message ?: "认证失败，请重试" }
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("实名认证") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("根据相关规定，上传照片前需完成实名认证。", color = textSecondary, fontSize = 13.sp)
                // Both fields lock once a certify id exists, so the values confirm sends again
                // match the ones that started the check.
                OutlinedTextField(name, { name = it }, label = { Text("真实姓名") }, singleLine = true, enabled = certifyId == null, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(idCard, { idCard = it }, label = { Text("身份证号") }, singleLine = true, enabled = certifyId == null, modifier = Modifier.fillMaxWidth())
                message?.let { Text(it, color = Color(0xFFE53935), fontSize = 12.sp) }
            }
        },
        confirmButton = {
            val id = certifyId
            if (id == null) {
                // Starting needs a non-blank name and an ID entry of at least 15 characters, so a
                // 14-character entry keeps the button disabled.
                TextButton(enabled = !busy && name.isNotBlank() && idCard.length >= 15, onClick = {
                    busy = true
                    message = null
                    mainViewModel.initRealnameVerify(name.trim(), idCard.trim()) { result ->
                        busy = false
                        result.onSuccess { d ->
                            val cid = d.certify_id.orEmpty()
                            // A missing id is stored as an empty string; because it is non-null,
                            // it still moves the dialog to the confirm step.
                            certifyId = cid
                            if (d.mock || d.verify_url.isNullOrBlank()) confirm(cid) else verifyUrl = d.verify_url
                        }.onFailure { message = it.message ?: "发起认证失败" }
                    }
                }) { Text("开始认证") }
            } else {
                TextButton(enabled = !busy, onClick = { confirm(id) }) { Text("我已完成认证") }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("稍后") } },
    )
    // Closing the web dialog only clears verifyUrl. certifyId remains, so the user returns to the
    // confirm button.
    verifyUrl?.let { url -> InAppWebViewDialog(url, "实名认证") { verifyUrl = null } }
}
