/*
 * Builds the login screen: a background image over a gradient, an animated brand header, and a
 * white card with account and password fields, an agreement checkbox and a submit button. The card
 * also has links to register, reset the password, log in by SMS code and log in with Alipay. Most
 * actions go to helper functions that receive the MutableState holders they change. Success is
 * detected by watching currentUser, not through the submit callback. Errors from the view model
 * are collected, shown as toasts and cleared. Registration, password reset, SMS login and
 * agreement sheets are composed after the main layout, each shown by its own flag.
 */
package com.torvotra.instantprint.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.torvotra.instantprint.R
import com.torvotra.instantprint.ui.MainViewModel
import com.torvotra.instantprint.ui.components.Toast
import com.torvotra.instantprint.ui.fetchAlipayAuthUrl
import kotlinx.coroutines.flow.filterNotNull

/**
 * 登录页：账号密码登录、验证码登录与支付宝登录、协议勾选、注册与找回密码入口；登录成功（currentUser 出现）后回调 [onLoginSuccess]。
 */
@Composable
fun LoginScreen(viewModel: MainViewModel, onClose: () -> Unit, onLoginSuccess: () -> Unit) {
    val context = LocalContext.current
    // Pre-filled with the last stored account; empty when none is saved.
    val email = remember { mutableStateOf(viewModel.localStorage.getLastAccount().orEmpty()) }
    val password = remember { mutableStateOf("") }
    val passwordVisible = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(false) }
    // In this file attempts only reaches onLoginClick. The currentUser effect checks that it is
    // above 0, so a user already present when the page opens does not close it by itself.
    val attempts = remember { mutableIntStateOf(0) }
    val registering = remember { mutableStateOf(false) }
    val agreed = remember { mutableStateOf(false) }
    val agreementTarget = remember { mutableStateOf<AgreementTarget?>(null) }
    val forgotPassword = remember { mutableStateOf(false) }
    val smsLogin = remember { mutableStateOf(false) }
    val currentUser by viewModel.currentUser.collectAsStateWithLifecycle()

    // 入场：品牌区淡入并上移
    val entered = remember { mutableStateOf(false) }
    // Runs after the first frame, so alpha animates 0→1 and the offset 60→0 over 600 ms. Starting
    // entered at true would skip the animation.
    LaunchedEffect(Unit) { entered.value = true }
    val headerAlpha = animateFloatAsState(if (entered.value) 1f else 0f, tween(600), label = "alpha")
    val headerOffset = animateFloatAsState(if (entered.value) 0f else 60f, tween(600), label = "offset")

    // 登录成功则关闭登录页（登录请求结束时由 onLoginClick 解除 loading）
    LaunchedEffect(currentUser) { if (currentUser != null && attempts.intValue > 0) onLoginSuccess() }
    // 每条新错误只提示一次（密码登录或支付宝回跳均可能设置）：提示后清空，同样的错误再出现时也会再提示；
    // 登录页打开前遗留的错误不提示
    LaunchedEffect(Unit) {
        viewModel._errorMessage.value = null
        // filterNotNull ignores the reset to null below, so clearing an error never triggers a
        // toast.
        viewModel.errorMessage.filterNotNull().collect {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            viewModel._errorMessage.value = null
        }
    }
    // System back calls onClose instead of the default behaviour.
    BackHandler { onClose() }

    // The no-op clickable without indication absorbs taps on empty background areas, so nothing
    // shows a ripple.
    Box(
        Modifier
            .fillMaxSize()
            .background(BrandLoginGradient)
            .clickable(remember { MutableInteractionSource() }, indication = null) {}
    ) {
        // Cropped to fill the screen and drawn over the gradient background.
        Image(
            painter = painterResource(R.drawable.login_bg),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // Insets are applied before scrolling, so the card stays clear of the system bars and the
        // keyboard, and can be scrolled into view.
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding()
                .verticalScroll(rememberScrollState())
        ) {
            Row(Modifier.fillMaxWidth().padding(8.dp)) {
                IconButton(onClick = onClose) { Icon(Icons.Default.Close, contentDescription = "关闭", tint = Color.White) }
            }
            Spacer(Modifier.height(24.dp))
            LoginBrandHeader(alpha = headerAlpha.value, offsetY = headerOffset.value)
            Spacer(Modifier.height(36.dp))
            // Uses the header's animation values, so the card fades and slides with it. The layer
            // comes before the background, so the white card moves as well.
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp)
                    .graphicsLayer { applyFadeSlide(headerAlpha, headerOffset, this) }
                    .background(Color.White, RoundedCornerShape(24.dp))
                    .padding(22.dp)
            ) {
                // One colour set shared by both fields.
                val fieldColors = OutlinedTextFieldDefaults.colors(focusedBorderColor = BrandMint, focusedLabelColor = BrandMint, cursorColor = BrandMint)
                OutlinedTextField(
                    value = email.value,
                    onValueChange = { onEmailChange(email, it) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("账号 / 手机号") },
                    singleLine = true,
                    colors = fieldColors,
                )
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(
                    value = password.value,
                    onValueChange = { onPasswordChange(password, it) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("密码") },
                    singleLine = true,
                    visualTransformation = if (passwordVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
                    trailingIcon = { PasswordVisibilityButton(passwordVisible) },
                    colors = fieldColors,
                )
                Spacer(Modifier.height(14.dp))
                AgreementCheckRow(
                    accepted = agreed.value,
                    onToggle = { toggleAgreed(agreed) },
                    onOpenAgreement = { showUserAgreement(agreementTarget) },
                    onOpenPrivacy = { showPrivacyPolicy(agreementTarget) },
                )
                Spacer(Modifier.height(18.dp))
                // buttonScale is fixed at 1f. Submission hands every involved state holder to
                // onLoginClick.
                LoginButtonSection(
                    isLoading = loading.value,
                    buttonScale = 1f,
                    username = email.value,
                    password = password.value,
                    onSubmit = { onLoginClick(context, viewModel, loading, agreed, attempts, email, password) },
                )
                // The verifying hint is shown only while loading is true.
                AnimatedVisibility(visible = loading.value, content = ComposableSingletonsLoginComponentsKt.verifyingAccountHint)
                Row(Modifier.fillMaxWidth().padding(top = 14.dp)) {
                    Text("注册账号", color = BrandMintDeep, fontSize = 14.sp, modifier = Modifier.clickable { showRegistrationDialog(registering) }.padding(4.dp))
                    Spacer(Modifier.weight(1f))
                    Text("忘记密码？", color = Color(0xFF8E8E93), fontSize = 14.sp, modifier = Modifier.clickable { forgotPassword.value = true }.padding(4.dp))
                }
                // 其他登录方式：验证码登录；支付宝登录打开授权页，授权后经 torvotra://alipay 回到 MainActivity
                Row(Modifier.fillMaxWidth().padding(top = 6.dp)) {
                    // SMS and Alipay login both check agreedOrHint first and continue only when it
                    // returns true. For Alipay, a failed URL Result opens nothing here.
                    Text("验证码登录", color = BrandMintDeep, fontSize = 14.sp, modifier = Modifier.clickable { if (agreedOrHint(context, agreed)) smsLogin.value = true }.padding(4.dp))
                    Spacer(Modifier.weight(1f))
                    Text("支付宝登录", color = Color(0xFF1677FF), fontSize = 14.sp, modifier = Modifier.clickable {
                        if (agreedOrHint(context, agreed)) viewModel.fetchAlipayAuthUrl { r -> r.onSuccess { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) } }
                    }.padding(4.dp))
                }
            }
            Spacer(Modifier.height(24.dp))
            LoginFooterInfo(viewModel)
            Spacer(Modifier.height(16.dp))
        }
    }

    // A successful registration calls onLoginSuccess directly, without the attempts check used by
    // the currentUser effect.
    if (registering.value) {
        RegisterScreen(
            viewModel = viewModel,
            onDismiss = { hideRegistrationDialog(registering) },
            onRegistered = { user ->
                onRegistrationComplete(viewModel, registering, user)
                onLoginSuccess()
            },
        )
    }
    if (forgotPassword.value) {
        ForgotPasswordDialog(viewModel, onDismiss = { forgotPassword.value = false })
    }
    // SMS login reuses ForgotPasswordDialog with smsLogin = true. It has its own flag, so the two
    // dialogs close separately.
    if (smsLogin.value) ForgotPasswordDialog(viewModel, onDismiss = { smsLogin.value = false }, smsLogin = true)
    // The sheet shows while a target is set. Only the title depends on the target;
    // clearAgreementTarget hides it.
    agreementTarget.value?.let { target ->
        AgreementSheet(
            title = if (target == AgreementTarget.USER_AGREEMENT) "用户服务协议" else "隐私政策",
            subtitle = "考拉云传",
            content = TORVOTRA_USER_AGREEMENT,
            onDismiss = { clearAgreementTarget(agreementTarget) },
        )
    }
}
