/*
 * A full-screen Compose dialog gathers an account name, a fixed confirmation sentence, an SMS code
 * and the login password, then hands them to viewModel.deleteAccount. On success it calls logout
 * and then onDismiss. The SMS code can only be requested after a graphic captcha is typed.
 * loadCaptcha fetches the captcha id and base64 image, decodeCaptchaImage turns that image into a
 * Bitmap, and sendDeleteSms passes the phone, the "delete" purpose, the captcha id and the typed
 * code to sendSmsCode. All state is remembered locally. errorMessage and isOkMsg drive one message
 * line, isLoading locks the dialog during deletion, and smsCountdown throttles resending.
 */
package com.torvotra.instantprint.ui.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.torvotra.instantprint.ui.DialogMessageHost
import com.torvotra.instantprint.ui.MainViewModel
import com.torvotra.instantprint.ui.fetchCaptcha
import com.torvotra.instantprint.ui.deleteAccount
import com.torvotra.instantprint.ui.logout
import com.torvotra.instantprint.ui.sendSmsCode
import kotlinx.coroutines.delay

/**
 * 注销账号弹窗。
 *
 * 需填写账号名、确认文本、短信验证码（需先输入图形验证码获取）和登录密码；
 * 注销成功后登出并关闭弹窗。
 */
@Composable
fun DeleteAccountDialog(viewModel: MainViewModel, onDismiss: () -> Unit) {
    var accountName by remember { mutableStateOf("") }
    var confirmText by remember { mutableStateOf("") }
    var smsCode by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // While this is null the message row is not composed at all; when it is non-null, isOkMsg
    // picks the row's colour.
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var isOkMsg by remember { mutableStateOf(false) }  // 红色错误 / 绿色提示切换
    // True only while deleteAccount is in flight. It disables every text field, the SMS button,
    // the confirm and cancel buttons, and both backdrop and back-press dismissal.
    var isLoading by remember { mutableStateOf(false) }
    // Seconds left before another SMS may be requested; 0 means the button is available again.
    var smsCountdown by remember { mutableStateOf(0) }
    // Blank until the first successful fetchCaptcha. It is sent together with captchaCode in
    // sendDeleteSms, which refuses to send while it is blank.
    var captchaId by remember { mutableStateOf("") }
    var captchaCode by remember { mutableStateOf("") }
    var captchaImage by remember { mutableStateOf<Bitmap?>(null) }

    // Read on every recomposition. phone is empty when there is no current user or the user has no
    // phone, and sendDeleteSms rejects that case before any request is made.
    val account = viewModel.currentUser.value
    val phone = account?.phone.orEmpty()

    // On success this replaces the id and image and clears the typed code, so an old answer is
    // never paired with a new id. On failure it keeps the previous id and image and shows an
    // error. Passing clearMessage = false keeps whatever message is already on screen, such as an
    // SMS failure.
    fun loadCaptcha(clearMessage: Boolean = true) {
        viewModel.fetchCaptcha { d ->
            if (d != null && d.captcha_id != null) {
                captchaId = d.captcha_id
                // This may be null even when captcha_id is set, and then the tap-to-load
                // placeholder is shown instead of the image.
                captchaImage = decodeCaptchaImage(d.image)
                captchaCode = ""
                if (clearMessage) errorMessage = null
            } else {
                errorMessage = "验证码加载失败，请点击图片重试"; isOkMsg = false
            }
        }
    }

    // Guards run in a fixed order. A running countdown or a deletion in progress returns silently.
    // Then phone, typed captcha and captcha id each set their own red message and stop. Only when
    // all of them pass is the message cleared and the request sent.
    fun sendDeleteSms() {
        if (smsCountdown > 0 || isLoading) return
        if (phone.isBlank()) {
            errorMessage = "当前账号未绑定手机号，无法获取验证码"; isOkMsg = false
            return
        }
        if (captchaCode.isBlank()) {
            errorMessage = "请先输入图形验证码"; isOkMsg = false
            return
        }
        if (captchaId.isBlank()) {
            errorMessage = "图形验证码未加载，请点击图片刷新"; isOkMsg = false
            return
        }
        errorMessage = null
        // The success callback starts a 60-second countdown and shows a green message. The failure
        // callback shows the returned text in red and fetches a fresh captcha, keeping that text
        // visible.
        viewModel.sendSmsCode(phone, "delete", captchaId, captchaCode,
            { code ->
                smsCountdown = 60
                // When the callback receives a non-null code, it is shown inside the success
                // message itself.
                errorMessage = if (code != null) "验证码已发送（测试码：$code）" else "验证码已发送"
                isOkMsg = true
            },
            { msg ->
                errorMessage = msg; isOkMsg = false
                // 发送失败后刷新图形验证码
                loadCaptcha(clearMessage = false)
            })
    }

    // 首次进入加载验证码
    LaunchedEffect(Unit) {
        // The Unit key makes this run once, when the dialog enters composition.
        loadCaptcha()
    }

    // 短信倒计时
    LaunchedEffect(smsCountdown) {
        // The effect is keyed on smsCountdown, so each decrement restarts it. Starting from 60, it
        // ticks 60→59→…→0, one step per second, and stops at 0 because the condition fails.
        // Leaving composition cancels the pending delay.
        if (smsCountdown > 0) {
            delay(1000L)
            smsCountdown -= 1
        }
    }

    // usePlatformDefaultWidth = false lets the content span the whole window, so the Box below can
    // draw its own dim backdrop. Dismiss requests are ignored while loading.
    Dialog(
        onDismissRequest = { if (!isLoading) onDismiss() },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // Full-screen scrim. A tap outside the card dismisses the dialog unless a deletion is
        // running.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0x99000000))
                .clickable(enabled = !isLoading, onClick = onDismiss),
            contentAlignment = Alignment.Center,
        ) {
            // Modifier order matters here. The clip and white background come before the
            // clickable. That clickable, with no indication, consumes taps on the card so they do
            // not reach the scrim's dismiss handler. Padding is applied before verticalScroll, so
            // the 24dp inset stays fixed while the content scrolls. On an 800dp-tall screen the
            // card is capped at 680dp.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 40.dp)
                    // 最大高度限制为屏幕高度的 85%
                    .heightIn(max = LocalConfiguration.current.screenHeightDp.dp * 0.85f)
                    .clip(RoundedCornerShape(24.dp))
                    .background(Color.White)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                    ) { /* 拦截穿透点击 */ }
                    .padding(horizontal = 24.dp, vertical = 24.dp)
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("注销账号", color = Color(0xFF1C1C1E), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                Text("注销后账号及全部数据将永久删除，且无法恢复",
                    color = Color(0xFF8E8E93), fontSize = 13.sp)

                Spacer(Modifier.height(14.dp))

                // 浅红提示框
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color(0xFFFFEBEE))
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Text("注销将删除您的照片、相册、云存储、实名认证信息及修图记录等全部个人数据，请谨慎操作。",
                        color = Color(0xFFC62828), fontSize = 12.sp, lineHeight = 18.sp)
                }

                Spacer(Modifier.height(16.dp))

                // 账号名
                OutlinedTextField(
                    value = accountName,
                    onValueChange = { accountName = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isLoading,
                    placeholder = { Text("请输入注销账号名") },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = Color(0xFFF8F9FB),
                        unfocusedContainerColor = Color(0xFFF8F9FB),
                        cursorColor = Color(0xFFE53935),
                        focusedBorderColor = Color(0xFFE53935),
                        unfocusedBorderColor = Color(0xFFE5E5EA),
                    ),
                )
                Spacer(Modifier.height(10.dp))

                // 确认文本
                OutlinedTextField(
                    value = confirmText,
                    onValueChange = { confirmText = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isLoading,
                    placeholder = { Text("请手动输入【我确认注销这个账号】") },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = Color(0xFFF8F9FB),
                        unfocusedContainerColor = Color(0xFFF8F9FB),
                        cursorColor = Color(0xFFE53935),
                        focusedBorderColor = Color(0xFFE53935),
                        unfocusedBorderColor = Color(0xFFE5E5EA),
                    ),
                )
                Spacer(Modifier.height(10.dp))

                // 图形验证码
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = captchaCode,
                        onValueChange = { captchaCode = it.filter(Char::isDigit).take(4) },
                        modifier = Modifier.weight(1f),
                        enabled = !isLoading,
                        placeholder = { Text("请输入图形验证码") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedContainerColor = Color(0xFFF8F9FB),
                            unfocusedContainerColor = Color(0xFFF8F9FB),
                            cursorColor = Color(0xFFE53935),
                            focusedBorderColor = Color(0xFFE53935),
                            unfocusedBorderColor = Color(0xFFE5E5EA),
                        ),
                    )
                    Spacer(Modifier.width(10.dp))
                    // Both the image and the placeholder reload the captcha on tap with the
                    // default clearMessage = true, which also wipes any message currently shown.
                    captchaImage?.let { bitmap ->
                        Image(
                            bitmap = bitmap.asImageBitmap(),
                            contentDescription = "图形验证码",
                            modifier = Modifier
                                .size(110.dp, 50.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .clickable { loadCaptcha() },
                        )
                    } ?: Box(
                        modifier = Modifier
                            .size(110.dp, 50.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color(0xFFF2F2F7))
                            .clickable { loadCaptcha() },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("点击加载", color = Color(0xFF8E8E93), fontSize = 12.sp)
                    }
                }
                Spacer(Modifier.height(10.dp))

                // 短信验证码
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = smsCode,
                        onValueChange = { smsCode = it.filter(Char::isDigit).take(6) },
                        modifier = Modifier.weight(1f),
                        enabled = !isLoading,
                        placeholder = { Text("请输入短信验证码") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedContainerColor = Color(0xFFF8F9FB),
                            unfocusedContainerColor = Color(0xFFF8F9FB),
                            cursorColor = Color(0xFFE53935),
                            focusedBorderColor = Color(0xFFE53935),
                            unfocusedBorderColor = Color(0xFFE5E5EA),
                        ),
                    )
                    Spacer(Modifier.width(10.dp))
                    // The button turns grey and ignores taps during a countdown or while loading.
                    // sendDeleteSms repeats the same check, so a call that slips through still
                    // returns early.
                    Box(
                        modifier = Modifier
                            .height(50.dp)
                            .width(104.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(if (smsCountdown > 0 || isLoading) Color(0xFFF0F0F3) else Color(0xFFFFEBEE))
                            .clickable(enabled = smsCountdown <= 0 && !isLoading) {
                                sendDeleteSms()
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        // During a countdown the label shows the seconds left, for example
                        // "重新获取(59s)". It reverts once the count reaches 0.
                        Text(if (smsCountdown > 0) "重新获取(${smsCountdown}s)" else "获取验证码",
                            color = if (smsCountdown > 0 || isLoading) Color(0xFF9AA0A6) else Color(0xFFE53935),
                            fontSize = 13.sp, fontWeight = FontWeight.Medium)
                    }
                }
                Spacer(Modifier.height(10.dp))

                // 登录密码
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isLoading,
                    placeholder = { Text("请输入您的登录密码") },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = Color(0xFFF8F9FB),
                        unfocusedContainerColor = Color(0xFFF8F9FB),
                        cursorColor = Color(0xFFE53935),
                        focusedBorderColor = Color(0xFFE53935),
                        unfocusedBorderColor = Color(0xFFE5E5EA),
                    ),
                )

                if (errorMessage != null) {
                    Spacer(Modifier.height(10.dp))
                    // orEmpty is needed because errorMessage is a delegated property, which Kotlin
                    // cannot smart-cast even after the null check above.
                    Text(errorMessage.orEmpty(), modifier = Modifier.fillMaxWidth(),
                        color = Color(if (isOkMsg) 0xFF0D9488 else 0xFFE53935),
                        fontSize = 12.sp)
                }

                Spacer(Modifier.height(20.dp))

                // 确认注销按钮
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(46.dp)
                        .clip(RoundedCornerShape(23.dp))
                        .background(if (isLoading) Color(0xFFE53935).copy(alpha = 0.5f) else Color(0xFFE53935))
                        .clickable(enabled = !isLoading) {
                            // Only the first failing check sets a message. confirmText must equal
                            // the sentence exactly, with no trimming, so a trailing space fails.
                            // The account name, SMS code and password are only checked for being
                            // non-blank here; they are passed on unchanged.
                            if (accountName.isBlank()) {
                                errorMessage = "请输入账号名称以确认注销"; isOkMsg = false
                            } else if (confirmText != "我确认注销这个账号") {
                                errorMessage = "请输入确认声明：我确认注销这个账号"; isOkMsg = false
                            } else if (smsCode.isBlank()) {
                                errorMessage = "请输入手机短信验证码以确认注销"; isOkMsg = false
                            } else if (password.isBlank()) {
                                errorMessage = "请输入账号密码以确认注销"; isOkMsg = false
                            } else {
                                // isLoading is set before the call so the whole form locks at
                                // once. The callback clears it before looking at the result, so
                                // the form unlocks again on failure.
                                isLoading = true
                                errorMessage = null
                                viewModel.deleteAccount(accountName, confirmText, smsCode, password) { result ->
                                    isLoading = false
                                    result.onSuccess {
                                        // logout runs before onDismiss. On failure, a null
                                        // e.message hides the message row instead of showing an
                                        // empty error.
                                        viewModel.logout()
                                        onDismiss()
                                    }.onFailure { e ->
                                        errorMessage = e.message; isOkMsg = false
                                    }
                                }
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(if (isLoading) "注销中..." else "确认注销",
                        color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.height(4.dp))
                // Cancel calls the same onDismiss as the scrim, and it too is disabled while
                // loading.
                TextButton(onClick = onDismiss,
                    enabled = !isLoading) {
                    Text("取消")
                }
            }
        }
        // Composed inside the dialog's own window after the backdrop Box, rather than in the
        // screen behind the dialog.
        DialogMessageHost()
    }
}

/**
 * The input is cut after the first "base64," marker; if the marker is absent, substringAfter
 * returns the whole string, so bare base64 also works. For example, "data:image/png;base64,XYZ"
 * decodes "XYZ". Malformed base64 throws, and that is caught as null. Bytes that are not an image
 * make decodeByteArray return null. Either way the caller shows the placeholder.
 */
private fun decodeCaptchaImage(dataUri: String?): Bitmap? {
    if (dataUri.isNullOrBlank()) return null
    return try {
        val raw = dataUri.substringAfter("base64,")
        val bytes = Base64.decode(raw, Base64.DEFAULT)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    } catch (_: Exception) { null }
}
