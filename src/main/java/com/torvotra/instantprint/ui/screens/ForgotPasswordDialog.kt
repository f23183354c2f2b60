/*
 * Shows a bottom-sheet dialog for resetting a password by SMS, or for logging in by SMS code when
 * smsLogin is true. On open it fetches an image captcha. Sending an SMS needs a valid phone number
 * plus a captcha answer. It then starts a 120-second countdown that blocks resending. Submit
 * either calls phoneLogin or, after checking the password fields, calls updatePasswordWithSms. All
 * state lives in remembered holders. errorState carries both error and info text, and an effect
 * shows it as a Toast and then clears it. decodeCaptchaImage turns the captcha data URI into the
 * bitmap shown beside the captcha field.
 */
package com.torvotra.instantprint.ui.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.LockReset
import androidx.compose.material.icons.outlined.Smartphone
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.torvotra.instantprint.ui.DialogMessageHost
import com.torvotra.instantprint.ui.MainViewModel
import com.torvotra.instantprint.ui.components.Toast
import com.torvotra.instantprint.ui.fetchCaptcha
import com.torvotra.instantprint.ui.phoneLogin
import com.torvotra.instantprint.ui.sendSmsCode
import com.torvotra.instantprint.ui.showToast
import com.torvotra.instantprint.ui.updatePasswordWithSms
import kotlinx.coroutines.delay

/** 找回密码；[smsLogin] 时同一表单（手机号、图形验证码、短信验证码）用于验证码登录，不含新密码。 */
@Composable
fun ForgotPasswordDialog(viewModel: MainViewModel, onDismiss: () -> Unit, smsLogin: Boolean = false) {
    // All holders are created inside remember, so they survive recomposition but start empty again
    // each time the dialog enters composition.
    val phoneState = remember { mutableStateOf("") }
    val smsCodeState = remember { mutableStateOf("") }
    // Holds the seconds left before another SMS may be sent; 0 means sending is allowed.
    val smsCountdownState = remember { mutableIntStateOf(0) }
    // Blocks a second send while one request is still waiting for its callback.
    val sendingState = remember { mutableStateOf(false) }
    // The id that belongs to the image on screen and is sent with the typed answer; blank means no
    // captcha has loaded yet.
    val captchaIdState = remember { mutableStateOf("") }
    val captchaInputState = remember { mutableStateOf("") }
    val captchaImageState = remember { mutableStateOf<Bitmap?>(null) }
    val newPwState = remember { mutableStateOf("") }
    val confirmPwState = remember { mutableStateOf("") }
    val pwVisibleState = remember { mutableStateOf(false) }
    val submittingState = remember { mutableStateOf(false) }
    // Holds any message for the user, errors and "sent" notices alike; the effect below turns it
    // into a Toast and sets it back to null.
    val errorState = remember { mutableStateOf<String?>(null) }

    // 倒计时
    LaunchedEffect(smsCountdownState.intValue) {
        // The effect is keyed on the countdown value, so each decrement restarts it. For example,
        // setting 120 causes 120 one-second ticks until the value reaches 0, where the check fails
        // and the chain stops. Leaving composition cancels the pending delay.
        if (smsCountdownState.intValue > 0) {
            delay(1000)
            smsCountdownState.intValue = smsCountdownState.intValue - 1
        }
    }

    // 拉取图形验证码
    val loadCaptcha = {
        viewModel.fetchCaptcha { data ->
            if (data != null && data.captcha_id != null) {
                // A new id replaces the old one together with its image.
                captchaIdState.value = data.captcha_id
                captchaImageState.value = decodeCaptchaImage(data.image)
                // The typed answer is cleared because it was meant for the previous image.
                captchaInputState.value = ""
                errorState.value = null
            } else {
                // On failure the previous id and image are kept, so an older captcha stays usable
                // until a reload succeeds.
                errorState.value = "验证码加载失败，请点击图片重试"
            }
        }
    }
    // Runs once when the dialog first composes; the Unit key keeps recompositions from fetching
    // again.
    LaunchedEffect(Unit) { loadCaptcha() }

    // 错误统一走 Toast
    val context = LocalContext.current
    // Keyed on the message text. Resetting it to null after showing means the same message set
    // again later still changes the key and shows again.
    LaunchedEffect(errorState.value) {
        errorState.value?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show(); errorState.value = null }
    }

    // Turning off the platform default width lets the dim scrim below cover the full screen width
    // instead of a narrow centred dialog.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // 半透明遮罩 + 贴底白色卡片，键盘弹起时自动上抬
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0x99000000)),
            contentAlignment = Alignment.BottomCenter
        ) {
            // The card is pinned to the bottom by the parent Box, and navigationBarsPadding keeps
            // its content above the system navigation bar.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding(),
                shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White),
                elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
            ) {
                // imePadding sits before verticalScroll, so the keyboard shrinks the visible area
                // and the fields can then be scrolled into view.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .imePadding()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 24.dp, vertical = 20.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // 底部抽屉拖拽条
                    Box(modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .size(width = 36.dp, height = 4.dp)
                        .background(Color(0xFFE5E5EA), RoundedCornerShape(2.dp))
                    )
                    Spacer(modifier = Modifier.height(16.dp))
            // Title and subtitle switch on smsLogin; the close text calls the same onDismiss as a
            // tap outside the sheet.
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                    Text(if (smsLogin) "验证码登录" else "忘记密码", fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Text(if (smsLogin) "通过绑定手机号短信验证登录" else "通过绑定手机号短信验证重置密码（每月最多 3 次）", modifier = Modifier.padding(top = 4.dp), color = Color(0xFF8E8E93), fontSize = 12.sp)
                }
                // 右上角关闭
                Text("关闭", fontSize = 13.sp, color = Color(0xFF0D9488), modifier = Modifier.clickable(onClick = onDismiss).padding(8.dp))
            }
            Spacer(modifier = Modifier.height(16.dp))

            // 手机号
            OutlinedTextField(
                value = phoneState.value,
                onValueChange = { phoneState.value = it.filter { ch -> ch.isDigit() }.take(11) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("绑定的手机号") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                leadingIcon = { Icon(Icons.Outlined.Smartphone, contentDescription = null, modifier = Modifier.size(18.dp)) },
                singleLine = true
            )
            Spacer(modifier = Modifier.height(10.dp))

            // 图形验证码
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Input longer than 4 characters is rejected whole rather than truncated, so a
                // 5-character paste leaves the field unchanged.
                OutlinedTextField(
                    value = captchaInputState.value,
                    onValueChange = { if (it.length <= 4) captchaInputState.value = it },
                    modifier = Modifier.weight(1f),
                    label = { Text("图形验证码") },
                    singleLine = true
                )
                Spacer(modifier = Modifier.width(10.dp))
                // Tapping the image or the placeholder both call loadCaptcha, which is how the
                // user retries after a failed or unreadable captcha.
                val bmp = captchaImageState.value
                if (bmp != null) {
                    Image(
                        bitmap = bmp.asImageBitmap(),
                        contentDescription = "图形验证码",
                        modifier = Modifier
                            .size(110.dp, 56.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .clickable { loadCaptcha() }
                    )
                } else {
                    Box(
                        modifier = Modifier
                            .size(110.dp, 56.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color(0xFFF2F2F7))
                            .clickable { loadCaptcha() },
                        contentAlignment = Alignment.Center
                    ) { Text("点击加载", fontSize = 12.sp, color = Color(0xFF8E8E93)) }
                }
            }
            Spacer(modifier = Modifier.height(10.dp))

            // 短信验证码 + 发送按钮
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Digits only, at most 6, which matches the exact-length check done on submit.
                OutlinedTextField(
                    value = smsCodeState.value,
                    onValueChange = { smsCodeState.value = it.filter { ch -> ch.isDigit() }.take(6) },
                    modifier = Modifier.weight(1f),
                    label = { Text("短信验证码") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true
                )
                Spacer(modifier = Modifier.width(10.dp))
                // Checks run in order. A pending send or running countdown is ignored silently,
                // and the button is also disabled then. Next comes the phone, which must be "1"
                // plus ten digits, then a non-blank answer, then a loaded captcha id. The purpose
                // string sent is "login" or "pwreset" depending on smsLogin.
                OutlinedButton(
                    onClick = {
                        if (sendingState.value || smsCountdownState.intValue > 0) return@OutlinedButton
                        if (!Regex("^1\\d{10}$").matches(phoneState.value)) { errorState.value = "请输入正确的11位手机号"; return@OutlinedButton }
                        if (captchaInputState.value.isBlank()) { errorState.value = "请先输入图形验证码"; return@OutlinedButton }
                        if (captchaIdState.value.isBlank()) { errorState.value = "图形验证码未加载，请点击图片刷新"; return@OutlinedButton }
                        errorState.value = null
                        sendingState.value = true
                        viewModel.sendSmsCode(
                            phoneState.value,
                            if (smsLogin) "login" else "pwreset",
                            captchaIdState.value,
                            captchaInputState.value,
                            { code ->
                                sendingState.value = false
                                // A non-null code from the success callback is filled in directly,
                                // cut to the field's 6-digit limit.
                                if (code != null) smsCodeState.value = code.take(6)
                                errorState.value = if (code != null) "验证码已发送（开发模式，已自动填入）" else "验证码已发送，请查收短信"
                                // Setting 120 restarts the countdown effect above, which disables
                                // the button and shows the remaining seconds as its label.
                                smsCountdownState.intValue = 120
                            },
                            {
                                // The failure callback clears the busy flag and shows its message,
                                // or a default when it is null.
                                sendingState.value = false
                                errorState.value = it ?: "验证码发送失败，请重试"
                                // A fresh captcha is fetched after a failed send, which also
                                // clears the typed answer.
                                loadCaptcha()
                            }
                        )
                    },
                    enabled = !sendingState.value && smsCountdownState.intValue <= 0,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = BrandMint)
                ) { Text(if (smsCountdownState.intValue > 0) "${smsCountdownState.intValue}s" else "获取验证码", fontSize = 13.sp) }
            }
            Spacer(modifier = Modifier.height(10.dp))

            // 新密码
            if (!smsLogin) {
            // One transform is shared by both password fields, so the eye icon on the first field
            // also reveals or hides the confirmation.
            val transform = if (pwVisibleState.value) VisualTransformation.None else PasswordVisualTransformation()
            OutlinedTextField(
                value = newPwState.value,
                onValueChange = { newPwState.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("新密码（至少6位）") },
                leadingIcon = { Icon(Icons.Outlined.Lock, contentDescription = null, modifier = Modifier.size(18.dp)) },
                trailingIcon = {
                    Icon(
                        imageVector = if (pwVisibleState.value) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
                        contentDescription = null,
                        modifier = Modifier.clickable { pwVisibleState.value = !pwVisibleState.value }
                    )
                },
                visualTransformation = transform,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                singleLine = true
            )
            Spacer(modifier = Modifier.height(10.dp))
            // This field has no toggle of its own and follows pwVisibleState through the shared
            // transform.
            OutlinedTextField(
                value = confirmPwState.value,
                onValueChange = { confirmPwState.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("确认新密码") },
                leadingIcon = { Icon(Icons.Outlined.LockReset, contentDescription = null, modifier = Modifier.size(18.dp)) },
                visualTransformation = transform,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                singleLine = true
            )
            }
            // Submit clears any message and checks the phone, then an exactly 6-digit SMS code. In
            // SMS login mode it hands off to phoneLogin without touching submittingState.
            // Otherwise the new password must be at least 6 characters and equal to the
            // confirmation before updatePasswordWithSms runs with the button disabled.
            Spacer(modifier = Modifier.height(16.dp))

            // 提交
            Button(
                onClick = {
                    errorState.value = null
                    if (!Regex("^1\\d{10}$").matches(phoneState.value)) { errorState.value = "请输入正确的11位手机号"; return@Button }
                    if (smsCodeState.value.length != 6) { errorState.value = "请输入6位短信验证码"; return@Button }
                    // 验证码登录：结果与密码登录一样经 errorMessage / currentUser 回到登录页
                    if (smsLogin) { viewModel.phoneLogin(phoneState.value, smsCodeState.value); return@Button }
                    if (newPwState.value.length < 6) { errorState.value = "新密码至少 6 位"; return@Button }
                    if (newPwState.value != confirmPwState.value) { errorState.value = "两次输入的密码不一致"; return@Button }
                    submittingState.value = true
                    viewModel.updatePasswordWithSms(phoneState.value, smsCodeState.value, newPwState.value) { result ->
                        submittingState.value = false
                        // submittingState is reset first, so the button is enabled again on both
                        // outcomes. Success shows the toast through the view model and then closes
                        // the dialog; a failure shows the exception message or a default.
                        result.onSuccess {
                            viewModel.showToast("密码修改成功，请使用新密码登录")
                            onDismiss()
                        }.onFailure { errorState.value = it.message ?: "修改失败，请重试" }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                enabled = !submittingState.value,
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = BrandMint)
            ) { Text(if (submittingState.value) "提交中..." else if (smsLogin) "登录" else "重置密码", fontSize = 15.sp, fontWeight = FontWeight.Bold) }
                    Spacer(modifier = Modifier.height(8.dp))
                }
            }
        }
        // Composed inside the Dialog's content, so anything it draws belongs to the dialog's
        // window rather than the screen underneath.
        DialogMessageHost()
    }
}

/**
 * Returns null for a null or blank input, for malformed Base64 (the exception is caught), and when
 * BitmapFactory cannot read the bytes as an image.
 */
private fun decodeCaptchaImage(dataUri: String?): Bitmap? {
    if (dataUri.isNullOrBlank()) return null
    return try {
        // Keeps only the text after the "base64," marker, so "data:image/png;base64,AAAA" yields
        // "AAAA". If the marker is absent, substringAfter returns the whole string, so a bare
        // Base64 payload is decoded as is.
        val base64 = dataUri.substringAfter("base64,")
        val bytes = Base64.decode(base64, Base64.DEFAULT)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    } catch (e: Exception) { null }
}
