/*
 * Builds the Compose pieces of the login screen and a compact brand title bar. LoginBrandHeader
 * draws the logo, name and slogan, with fade and slide values passed in by the caller.
 * LoginFooterInfo reads an update link and a customer-service WeChat ID from MainViewModel, and
 * the version name from the package manager. Each row shows only when its text is non-blank.
 * LoginButtonSection works out whether it can be clicked from the loading flag and both input
 * fields, and it hands taps to the caller's callback. The only local state is the footer's copied
 * flag; all other values come in as parameters.
 */
package com.torvotra.instantprint.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvotra.instantprint.R
import com.torvotra.instantprint.ui.MainViewModel
import com.torvotra.instantprint.ui.customerServiceWechat
import com.torvotra.instantprint.ui.updateLink
import com.torvotra.instantprint.ui.theme.TextPrimary
import kotlinx.coroutines.delay

// 品牌色
val BrandMint      = Color(0xFF0D9488)
val BrandMintDeep  = Color(0xFF0F766E)
val BrandMintLight = Color(0xFF2DD4BF)
/**
 * Three colour stops spread evenly from top to bottom, with BrandMint as the middle stop.
 */
val BrandLoginGradient = Brush.verticalGradient(
    listOf(Color(0xFF11B5A4), BrandMint, Color(0xFF0A7F75))
)

/** 品牌区：Logo + 品牌名 + slogan，透明度与纵向偏移由调用方控制 */
@Composable
fun LoginBrandHeader(alpha: Float, offsetY: Float) {
    // graphicsLayer applies alpha and translationY when drawing. The caller can animate both
    // without changing layout, and offsetY is in pixels, not dp.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .graphicsLayer { this.alpha = alpha; this.translationY = offsetY }
            .padding(horizontal = 26.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Logo + 品牌名 横向一行
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The clip and the shadow use the same 15dp rounded shape, so the tinted shadow
            // follows the logo's rounded corners.
            Image(
                painter = painterResource(R.drawable.kaola_app),
                contentDescription = "考拉云传",
                modifier = Modifier
                    .size(50.dp)
                    .clip(RoundedCornerShape(15.dp))
                    .shadow(10.dp, RoundedCornerShape(15.dp),
                        ambientColor = Color(0x730D9488), spotColor = Color(0x730D9488))
            )
            Spacer(Modifier.width(12.dp))
            // The dark blurred text shadow keeps the white brand name readable on the light parts
            // of the teal background.
            Text(
                text = "考拉云传",
                color = Color.White,
                fontSize = 30.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp,
                style = TextStyle(shadow = Shadow(
                    color = Color.Black.copy(alpha = 0.45f), offset = Offset(0f, 2f), blurRadius = 6f
                ))
            )
        }
        Spacer(Modifier.height(18.dp))
        Text(
            text = "照片直播 · 即影即有 · 智能修图",
            color = Color.White.copy(alpha = 0.92f),
            fontSize = 17.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = 0.5.sp,
            style = TextStyle(shadow = Shadow(
                color = Color.Black.copy(alpha = 0.4f), offset = Offset(0f, 2f), blurRadius = 6f
            ))
        )
    }
}

/** 底部信息：更新链接 + 客服微信 + 版本号 */
@Composable
fun LoginFooterInfo(viewModel: MainViewModel) {
    val context = LocalContext.current
    val customerServiceWechat = viewModel.customerServiceWechat
    val updateLink = viewModel.updateLink
    // getPackageInfo can throw, and versionName can be null. Both cases fall back to an empty
    // string, which hides the version row further down.
    val versionName = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
    } catch (e: Throwable) { null } ?: ""

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The update prompt shows only for a non-blank link. A tap parses the link into a Uri and
        // opens it with an ACTION_VIEW intent.
        if (!updateLink.isBlank()) {
            Text(
                text = "发现新版本，点击下载",
                modifier = Modifier
                    .clickable { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(updateLink))) }
                    .padding(vertical = 8.dp),
                color = Color(0xFF007AFF), fontSize = 14.sp
            )
        }
        if (!customerServiceWechat.isBlank()) {
            // The copied flag is remembered inside this branch. If the WeChat ID turns blank, the
            // state is dropped, and it starts again as false when the ID comes back.
            val isCopied = remember { mutableStateOf(false) }
            Box(modifier = Modifier.padding(8.dp), contentAlignment = Alignment.Center) {
                val wechat = customerServiceWechat
                // combinedClickable needs an onClick, so a short tap does nothing. Only a long
                // press copies the ID to the clipboard and sets the flag that shows the indicator.
                Text(
                    text = "客服微信：$wechat",
                    // 长按复制客服微信号
                    modifier = Modifier.combinedClickable(
                        onClick = {},
                        onLongClick = {
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            clipboard.setPrimaryClip(ClipData.newPlainText("客服微信", wechat))
                            isCopied.value = true
                        }
                    ),
                    color = Color(0xFF8E8E93), fontSize = 14.sp
                )
                androidx.compose.animation.AnimatedVisibility(
                    visible = isCopied.value,
                    enter = fadeIn(),
                    exit = fadeOut()
                ) {
                    // 提示显示 1.5 秒后自动隐藏
                    LaunchedEffect(isCopied.value) {
                        if (isCopied.value) { delay(1500); isCopied.value = false }
                    }
                    // The green card is the copy indicator. It sits in the same Box as the ID
                    // text, pushed 32dp down by its top padding.
                    Card(
                        modifier = Modifier.padding(top = 32.dp),
                        shape = RoundedCornerShape(8.dp),
                        colors = CardDefaults.cardColors(containerColor = Color(0xFF4CAF50))
                    ) {
                    }
                }
            }
        }
        // The version row shows only when the package lookup above returned a non-blank name.
        if (!versionName.isBlank()) Text("版本 $versionName", color = Color.LightGray, fontSize = 12.sp)
    }
}

/** 登录按钮区（含loading状态文案） */
@Composable
fun LoginButtonSection(
    isLoading: Boolean,
    buttonScale: Float,
    username: String,
    password: String,
    onSubmit: () -> Unit
) {
    // Clicks are allowed only when not loading and both fields have non-whitespace text. For
    // example, username "a" with password " " gives false, and so does any input while a request
    // is loading, which blocks a second submit.
    val canClick = !isLoading && username.isNotBlank() && password.isNotBlank()
    // 登录按钮：薄荷绿渐变填充 + 圆角 + 白色文字
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .scale(buttonScale)
            .clip(RoundedCornerShape(16.dp))
            .background(
                brush = if (canClick) Brush.horizontalGradient(
                    listOf(BrandMintLight, BrandMint, BrandMintDeep)
                ) else Brush.horizontalGradient(listOf(Color(0xFFB5DCD5), Color(0xFF9CCBC2)))
            )
            .clickable(
                enabled = canClick,
                onClick = onSubmit
            ),
        contentAlignment = Alignment.Center
    ) {
        // While loading, a small white spinner and progress text replace the label. The button
        // keeps its 52dp height, so the layout does not jump.
        if (isLoading) {
            Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
                Text("登录中...", color = Color.White, fontSize = 16.sp)
            }
        } else {
            Text("登 录", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
        }
    }
    AnimatedVisibility(visible = isLoading, enter = fadeIn() + expandVertically(), exit = fadeOut() + shrinkVertically()) {}
}

/** 品牌标题栏：考拉logo + 考拉云传文字 + 充值按钮 */
@Composable
fun BrandHeader(
    modifier: Modifier = Modifier,
    onUnlockClick: (() -> Unit)? = null
) {
    // The caller's modifier comes first in the chain, and then full width and horizontal padding
    // are added.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(start = 16.dp, end = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = painterResource(R.drawable.kaola_app),
            contentDescription = "考拉云传",
            modifier = Modifier.size(36.dp)
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = "考拉云传",
            color = TextPrimary,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.sp
        )
        // The weighted spacer takes up all remaining width, which pushes the recharge button to
        // the far end of the row.
        Spacer(Modifier.weight(1f))
        // 充值按钮（传入 onUnlockClick 时显示，填充薄荷绿）
        if (onUnlockClick != null) {
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(brush = Brush.horizontalGradient(listOf(BrandMintLight, BrandMint, BrandMintDeep)))
                    .clickable { onUnlockClick() }
                    .padding(horizontal = 14.dp, vertical = 6.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Text("充值", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
