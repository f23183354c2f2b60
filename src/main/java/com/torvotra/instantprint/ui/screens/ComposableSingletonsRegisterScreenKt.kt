/*
 * Holds the register screen's field labels, field icons and a close label as composable lambdas in
 * object vals, so each lambda is built once and the same instance is reused wherever it is passed.
 * Labels and icons are separate values, so a field can take a label without an icon, as the
 * captcha label has none here.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

// Shared composable lambdas used by the register screen's dialog and text fields.
internal object ComposableSingletonsRegisterScreenKt {

    /**
     * The RowScope receiver lets this lambda fill Row-scoped content slots, such as a button's
     * content; it shows the word for "close" in muted grey at 14sp.
     */
    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text(text = "关闭", color = Color(0xFF8E8E93), fontSize = 14.sp)
    }

    /**
     * The 24-character limit exists only in this label text; nothing here enforces it.
     */
    internal val nicknameLabel: @Composable () -> Unit = {
        Text(text = "昵称（不超过24个字符）")
    }

    /**
     * Every field icon uses the BrandMint tint, so the fields look the same.
     */
    internal val nicknameIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Person,
            contentDescription = "昵称",
            tint = BrandMint
        )
    }

    internal val phoneLabel: @Composable () -> Unit = {
        Text(text = "手机号（11位，注册必填）")
    }

    internal val phoneIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Phone,
            contentDescription = "手机号",
            tint = BrandMint
        )
    }

    internal val smsCodeLabel: @Composable () -> Unit = {
        Text(text = "短信验证码")
    }

    /**
     * Uses the same Phone image as phoneIcon, so only the contentDescription tells the two fields
     * apart for accessibility services.
     */
    internal val smsCodeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Phone,
            contentDescription = "短信验证码",
            tint = BrandMint
        )
    }

    internal val captchaLabel: @Composable () -> Unit = {
        Text(text = "图形验证码")
    }

    /**
     * The six-character minimum is only stated in the text; this lambda does not check it.
     */
    internal val passwordLabel: @Composable () -> Unit = {
        Text(text = "密码（至少6位）")
    }

    internal val passwordIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Lock,
            contentDescription = "密码",
            tint = BrandMint
        )
    }

    internal val confirmPasswordLabel: @Composable () -> Unit = {
        Text(text = "确认密码")
    }

    /**
     * Shares the Lock image with passwordIcon and differs only in contentDescription.
     */
    internal val confirmPasswordIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Lock,
            contentDescription = "确认密码",
            tint = BrandMint
        )
    }
}
