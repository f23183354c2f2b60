/*
 * Collects a new account's nickname, phone, captcha, SMS code and password in a full-screen dialog
 * with the form at the bottom. A captcha image loads on entry and again whenever the SMS request
 * fails. The SMS button needs the captcha, and a successful send starts a 120-second countdown
 * that blocks resending. Submitting checks the password confirmation locally, then passes
 * everything to register and hands the returned user to onRegistered.
 */
package com.torvotra.instantprint.ui.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.torvotra.instantprint.data.model.User
import com.torvotra.instantprint.ui.DialogMessageHost
import com.torvotra.instantprint.ui.MainViewModel
import com.torvotra.instantprint.ui.fetchCaptcha
import com.torvotra.instantprint.ui.register
import com.torvotra.instantprint.ui.sendSmsCode
import kotlinx.coroutines.delay

/**
 * 注册：昵称、手机号（图形验证码 + 短信验证码）、密码；成功后交回新用户。
 */
@Composable
fun RegisterScreen(viewModel: MainViewModel, onDismiss: () -> Unit, onRegistered: (User) -> Unit) {
    var name by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var smsCode by remember { mutableStateOf("") }
    // captchaId and captchaCode travel together: both the SMS request and register send them, and
    // loading a new captcha clears the typed code.
    var captchaId by remember { mutableStateOf("") }
    var captchaCode by remember { mutableStateOf("") }
    var captchaImage by remember { mutableStateOf<Bitmap?>(null) }
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var countdown by remember { mutableIntStateOf(0) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }

    // loadCaptcha only changes state when the response has a captcha id, so a failed fetch leaves
    // the previous image and id in place.
    val loadCaptcha = {
        viewModel.fetchCaptcha { data ->
            if (data?.captcha_id != null) {
                captchaId = data.captcha_id
                // substringAfter returns the whole string when "base64," is absent, so both a data
                // URI and bare Base64 decode. A decode failure gives null, and the box then shows
                // its load prompt.
                captchaImage = data.image?.substringAfter("base64,")?.let { b64 ->
                    runCatching { Base64.decode(b64, Base64.DEFAULT).let { BitmapFactory.decodeByteArray(it, 0, it.size) } }.getOrNull()
                }
                // A new image makes the old answer useless, so the typed code is cleared.
                captchaCode = ""
            }
        }
    }
    // Keyed on Unit, this loads the first captcha once, when the dialog enters composition.
    LaunchedEffect(Unit) { loadCaptcha() }
    // Keyed on countdown, so each decrement restarts the effect: 120 ticks down by one per second
    // and stops at 0. Setting the value again starts the chain over.
    LaunchedEffect(countdown) { if (countdown > 0) { delay(1000); countdown-- } }

    // usePlatformDefaultWidth = false lets the dialog cover the full screen, so the translucent
    // backdrop and the bottom-aligned form fill it.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color(0x99000000)), contentAlignment = Alignment.BottomCenter) {
            // imePadding keeps the form above the on-screen keyboard, and the scroll lets it fit
            // when space runs short.
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(Color.White, RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
                    .imePadding()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 24.dp, vertical = 20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("注册账号", fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    TextButton(onClick = onDismiss, content = ComposableSingletonsRegisterScreenKt.closeLabel)
                }
                // The nickname is cut to 24 characters as it is typed.
                OutlinedTextField(name, { name = it.take(24) }, Modifier.fillMaxWidth(), singleLine = true,
                    label = ComposableSingletonsRegisterScreenKt.nicknameLabel,
                    leadingIcon = ComposableSingletonsRegisterScreenKt.nicknameIcon)
                // Non-digits are dropped and the phone is capped at 11 digits, so the length == 11
                // checks below mean a complete number.
                OutlinedTextField(phone, { phone = it.filter(Char::isDigit).take(11) }, Modifier.fillMaxWidth(), singleLine = true,
                    label = ComposableSingletonsRegisterScreenKt.phoneLabel,
                    leadingIcon = ComposableSingletonsRegisterScreenKt.phoneIcon,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The captcha answer is capped at 4 characters.
                    OutlinedTextField(captchaCode, { captchaCode = it.take(4) }, Modifier.weight(1f), singleLine = true,
                        label = ComposableSingletonsRegisterScreenKt.captchaLabel)
                    Spacer(Modifier.width(10.dp))
                    val bmp = captchaImage
                    Box(
                        Modifier.size(110.dp, 56.dp).background(Color(0xFFF2F2F7), RoundedCornerShape(8.dp)).clickable { loadCaptcha() },
                        contentAlignment = Alignment.Center,
                    ) {
                        if (bmp != null) Image(bmp.asImageBitmap(), "图形验证码", Modifier.fillMaxSize())
                        else Text("点击加载", fontSize = 12.sp, color = Color(0xFF8E8E93))
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // SMS codes keep digits only, at most 6.
                    OutlinedTextField(smsCode, { smsCode = it.filter(Char::isDigit).take(6) }, Modifier.weight(1f), singleLine = true,
                        label = ComposableSingletonsRegisterScreenKt.smsCodeLabel,
                        leadingIcon = ComposableSingletonsRegisterScreenKt.smsCodeIcon,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                    Spacer(Modifier.width(10.dp))
                    // Sending needs no running countdown, an 11-digit phone, and both a captcha id
                    // and an answer. If the success callback returns the code itself, it is
                    // pre-filled, cut to 6 characters.
                    OutlinedButton(
                        enabled = countdown == 0 && phone.length == 11 && captchaCode.isNotBlank() && captchaId.isNotBlank(),
                        onClick = {
                            viewModel.sendSmsCode(phone, "register", captchaId, captchaCode, { code ->
                                if (code != null) smsCode = code.take(6)
                                message = "验证码已发送，请查收短信"
                                // The countdown blocks resending, and the button shows the seconds
                                // left, e.g. "87s".
                                countdown = 120
                            }, {
                                message = it ?: "验证码发送失败，请重试"
                                // A failed send loads a fresh captcha, which also clears the typed
                                // answer.
                                loadCaptcha()
                            })
                        },
                    ) { Text(if (countdown > 0) "${countdown}s" else "发送验证码") }
                }
                OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), singleLine = true,
                    label = ComposableSingletonsRegisterScreenKt.passwordLabel,
                    leadingIcon = ComposableSingletonsRegisterScreenKt.passwordIcon,
                    visualTransformation = PasswordVisualTransformation())
                OutlinedTextField(confirm, { confirm = it }, Modifier.fillMaxWidth(), singleLine = true,
                    label = ComposableSingletonsRegisterScreenKt.confirmPasswordLabel,
                    leadingIcon = ComposableSingletonsRegisterScreenKt.confirmPasswordIcon,
                    visualTransformation = PasswordVisualTransformation())
                message?.let { Text(it, color = Color(0xFF8E8E93), fontSize = 13.sp) }
                // The button only checks that the fields are filled and the password has at least
                // 6 characters. A mismatch with the confirmation is caught on click and shown as a
                // message, without calling register.
                Button(
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy && name.isNotBlank() && phone.length == 11 && smsCode.isNotBlank() && password.length >= 6,
                    colors = ButtonDefaults.buttonColors(containerColor = BrandMint),
                    onClick = {
                        if (password != confirm) { message = "两次输入的密码不一致"; return@Button }
                        busy = true
                        viewModel.register(name.trim(), phone, password, captchaId, captchaCode, smsCode) { user, error ->
                            busy = false
                            // On success the new user goes to the caller; on failure the dialog
                            // stays open with the error or a default message.
                            if (user != null) onRegistered(user) else message = error ?: "注册失败，请重试"
                        }
                    },
                ) { Text(if (busy) "注册中..." else "注册并登录") }
            }
        }
        // DialogMessageHost is composed inside the Dialog, so its messages belong to the dialog's
        // own window rather than the screen behind it.
        DialogMessageHost()
    }
}
