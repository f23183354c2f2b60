/*
 * Shows a full-screen modal that binds a phone number or replaces the current one in two steps:
 * request an SMS code, then submit the number with that code. All state lives in Compose state
 * remembered inside BindPhoneDialog. The send button calls viewModel.sendSmsCode, and on success
 * it starts a 120-second countdown that a keyed LaunchedEffect ticks down. The confirm button
 * calls viewModel.bindPhone and reports success only through onBound. Local validation errors and
 * failures from either call go into errorMsg and appear in an animated red card, while the send
 * confirmation appears in a green card that clears itself after three seconds.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.torvotra.instantprint.ui.DialogMessageHost
import com.torvotra.instantprint.ui.MainViewModel
import com.torvotra.instantprint.ui.bindPhone
import com.torvotra.instantprint.ui.sendSmsCode
import kotlinx.coroutines.delay

/**
 * 绑定/修改手机号弹窗（纯 UI 层）。
 *
 * 先发送短信验证码（smsType=bind），再用手机号和验证码调用 [bindPhone] 完成绑定。
 */
@Composable
fun BindPhoneDialog(
    viewModel: MainViewModel,
    currentPhone: String?,
    onDismiss: () -> Unit,
    onBound: () -> Unit,
) {
    // onValueChange strips non-digits and truncates, so phone holds at most 11 digits and code,
    // declared next, holds at most 6.
    val phone = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    // Seconds left before another code can be requested. The send button can be enabled again only
    // when this is 0.
    val countdown = remember { mutableIntStateOf(0) }
    // sending and binding mark a request in flight. Each is set true just before its call and
    // reset in every callback, which keeps the matching button disabled in between.
    val sending = remember { mutableStateOf(false) }
    val binding = remember { mutableStateOf(false) }
    // A null errorMsg hides the red error card and a null toastMsg hides the green success card.
    // Setting either to text shows the matching card.
    val errorMsg = remember { mutableStateOf<String?>(null) }
    val toastMsg = remember { mutableStateOf<String?>(null) }

    // The effect is keyed on the countdown value, so each decrement cancels and relaunches it,
    // giving one tick per second. For example, 120 becomes 119 after a second, and so on down to
    // 0, where the body does nothing and the chain stops. If the dialog leaves composition, the
    // pending delay is cancelled with it.
    LaunchedEffect(countdown.intValue) {
        if (countdown.intValue > 0) {
            delay(1000L)
            countdown.intValue -= 1
        }
    }

    // usePlatformDefaultWidth = false lets the content fill the window, so the Box below can draw
    // its own dimmed backdrop around the centred card.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0x99000000)),
            contentAlignment = Alignment.Center,
        ) {
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 28.dp),
                shape = RoundedCornerShape(24.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White),
                elevation = CardDefaults.cardElevation(defaultElevation = 8.dp),
            ) {
                Column(
                    modifier = Modifier.padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A null or blank currentPhone picks the wording for binding and any other
                        // value picks the wording for changing. The same test chooses the subtitle
                        // and the confirm button label.
                        Text(
                            text = if (currentPhone.isNullOrBlank()) "绑定手机号" else "修改手机号",
                            modifier = Modifier.weight(1f),
                            color = Color(0xFF1C1C1E),
                            fontSize = 22.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        TextButton(onClick = onDismiss) {
                            Icon(
                                Icons.Default.Close, null,
                                tint = Color(0xFF999999),
                                modifier = Modifier.size(18.dp)
                            )
                        }
                    }
                    Text(
                        text = if (currentPhone.isNullOrBlank()) "绑定后可用手机号快捷找回账号"
                        else "当前手机号：$currentPhone",
                        modifier = Modifier.fillMaxWidth(),
                        color = Color(0xFF8E8E93),
                        fontSize = 14.sp,
                    )

                    Spacer(Modifier.height(20.dp))

                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Only digits are kept and anything past 11 is dropped. For example,
                        // pasting "138-0013 80001" yields "13800138000".
                        OutlinedTextField(
                            value = phone.value,
                            onValueChange = {
                                phone.value = it.filter { c -> c.isDigit() }.take(11)
                            },
                            modifier = Modifier.weight(1f),
                            label = { Text("手机号", fontSize = 13.sp) },
                            leadingIcon = {
                                Icon(
                                    Icons.Default.Phone, null,
                                    tint = Color(0xFF9B9BAB),
                                    modifier = Modifier.size(18.dp)
                                )
                            },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                            singleLine = true,
                            shape = RoundedCornerShape(12.dp),
                            colors = phoneFieldColors(),
                        )
                        Spacer(Modifier.width(10.dp))
                        // errorMsg is cleared first so a stale message disappears before the
                        // checks run again. The same-number check rejects only an exact string
                        // match with currentPhone.
                        OutlinedButton(
                            onClick = {
                                errorMsg.value = null
                                when {
                                    phone.value.length != 11 ->
                                        errorMsg.value = "请输入正确的11位手机号"

                                    // 前端只能判断是否与当前手机号相同
                                    currentPhone != null && currentPhone == phone.value ->
                                        errorMsg.value = "新手机号与当前手机号相同，无需修改"

                                    else -> {
                                        // sending is set before the call so the button disables at
                                        // once, and both callbacks set it back to false.
                                        sending.value = true
                                        // On success the countdown is set to 120, which restarts
                                        // the ticking effect and keeps this button disabled for
                                        // two minutes. On failure, a blank message is replaced
                                        // with a generic one.
                                        viewModel.sendSmsCode(
                                            phone = phone.value,
                                            purpose = "bind",
                                            onSent = {
                                                sending.value = false
                                                countdown.intValue = 120
                                                toastMsg.value = "验证码已发送，请查收短信"
                                            },
                                            onFailed = { msg ->
                                                sending.value = false
                                                errorMsg.value = msg.ifBlank { "验证码发送失败，请重试" }
                                            },
                                        )
                                    }
                                }
                            },
                            enabled = phone.value.length == 11 && countdown.intValue == 0 && !sending.value,
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.outlinedButtonColors(
                                contentColor = BrandMint,
                            ),
                        ) {
                            // Sending takes priority over the countdown in the label. With
                            // countdown at 45, "重新获取(45s)" shows only once sending is false, and
                            // "获取验证码" shows only when both are idle.
                            Text(
                                text = when {
                                    sending.value -> "发送中..."
                                    countdown.intValue > 0 -> "重新获取(${countdown.intValue}s)"
                                    else -> "获取验证码"
                                },
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Medium,
                            )
                        }
                    }

                    Spacer(Modifier.height(12.dp))

                    // Input is reduced to at most 6 digits. The NumberPassword keyboard type only
                    // chooses the on-screen keyboard.
                    OutlinedTextField(
                        value = code.value,
                        onValueChange = {
                            code.value = it.filter { c -> c.isDigit() }.take(6)
                        },
                        label = { Text("验证码", fontSize = 13.sp) },
                        leadingIcon = {
                            Icon(
                                Icons.Default.Lock, null,
                                tint = Color(0xFF9B9BAB),
                                modifier = Modifier.size(18.dp)
                            )
                        },
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        colors = phoneFieldColors(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    )

                    Spacer(Modifier.height(20.dp))

                    // The checks run in order (phone length, code length, then same number), and
                    // only the first failing one sets errorMsg. This button is enabled whenever no
                    // bind is in flight, so these checks are what stop incomplete input from being
                    // submitted.
                    Button(
                        onClick = {
                            errorMsg.value = null
                            when {
                                phone.value.length != 11 ->
                                    errorMsg.value = "请输入正确的11位手机号"

                                code.value.length != 6 ->
                                    errorMsg.value = "请输入6位短信验证码"

                                currentPhone != null && currentPhone == phone.value ->
                                    errorMsg.value = "新手机号与当前手机号相同，无需修改"

                                else -> {
                                    // binding is reset in onResult whatever the outcome. On
                                    // success the dialog only calls onBound and does not close
                                    // itself here. On failure a null message falls back to a
                                    // generic text.
                                    binding.value = true
                                    viewModel.bindPhone(
                                        phone = phone.value,
                                        smsCode = code.value,
                                        onResult = { ok, msg ->
                                            binding.value = false
                                            if (ok) onBound() else errorMsg.value = msg ?: "绑定失败，请重试"
                                        },
                                    )
                                }
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(52.dp),
                        enabled = !binding.value,
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = BrandMint),
                    ) {
                        // While a bind is running, a small white spinner and progress text replace
                        // the normal label. The button is also disabled through enabled =
                        // !binding.value.
                        if (binding.value) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(20.dp),
                                color = Color.White,
                                strokeWidth = 2.dp,
                            )
                            Spacer(Modifier.width(8.dp))
                            Text("绑定中...", fontSize = 16.sp)
                        } else {
                            Text(
                                if (currentPhone.isNullOrBlank()) "确认绑定" else "确认修改",
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }

                    AnimatedVisibility(
                        visible = errorMsg.value != null,
                        enter = fadeIn() + expandVertically(),
                        exit = fadeOut() + shrinkVertically(),
                    ) {
                        // errorMsg is read again inside the content lambda, so it is null-checked
                        // here rather than relying on the visible flag.
                        errorMsg.value?.let { msg ->
                            Card(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(top = 12.dp),
                                shape = RoundedCornerShape(8.dp),
                                colors = CardDefaults.cardColors(containerColor = Color(0xFFFFF0F0)),
                            ) {
                                Text(
                                    text = msg,
                                    modifier = Modifier.padding(12.dp),
                                    color = Color(0xFFD70000),
                                    fontSize = 13.sp,
                                    textAlign = TextAlign.Center,
                                )
                            }
                        }
                    }

                    AnimatedVisibility(
                        visible = toastMsg.value != null,
                        enter = fadeIn() + expandVertically(),
                        exit = fadeOut() + shrinkVertically(),
                    ) {
                        // The card text comes from toastMsg, which is set only in the sendSmsCode
                        // success callback above.
                        toastMsg.value?.let {
                            Card(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(top = 12.dp),
                                shape = RoundedCornerShape(8.dp),
                                colors = CardDefaults.cardColors(containerColor = Color(0xFFE8F5E9)),
                            ) {
                                Text(
                                    text = it,
                                    modifier = Modifier.padding(12.dp),
                                    color = Color(0xFF2E7D32),
                                    fontSize = 13.sp,
                                    textAlign = TextAlign.Center,
                                )
                            }
                            // The key is Unit, so this effect starts once when the card first
                            // composes. After 3000 ms it clears toastMsg, which hides the card
                            // through the AnimatedVisibility above.
                            LaunchedEffect(Unit) {
                                delay(3000)
                                toastMsg.value = null
                            }
                        }
                    }
                }
            }
        }
        // It is composed inside the Dialog content after the backdrop Box, so it renders in this
        // dialog's window on top of the card.
        DialogMessageHost()
    }
}

/**
 * Both text fields share these colours: a grey filled background with no visible border until
 * focused. On focus, the border, leading icon and label switch to BrandMint.
 */
@Composable
private fun phoneFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedContainerColor = Color(0xFFF2F3F7),
    unfocusedContainerColor = Color(0xFFF2F3F7),
    focusedBorderColor = BrandMint,
    unfocusedBorderColor = Color.Transparent,
    focusedLeadingIconColor = BrandMint,
    unfocusedLeadingIconColor = Color(0xFF8E8E93),
    focusedLabelColor = BrandMint,
    unfocusedLabelColor = Color(0xFF8E8E93),
)
