/*
 * Holds six fixed composable lambdas for the account-deletion dialog, each drawing one short text
 * label. Because they are vals on a singleton object, callers reuse the same instances across
 * compositions.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/**
 * 注销账号对话框中复用的 @Composable lambda 实例（输入框提示文字与取消按钮文字）。
 */
object ComposableSingletonsDeleteAccountDialogKt {
  /**
   * The five prompt lambdas share the 0xFFA0A4AB color and 13.sp size, so a style change must be
   * made in each one.
   */
  internal val `lambda$858304695`: @Composable () -> Unit = {
    Text(
      text = "请输入账号名称以确认注销",
      color = Color(0xFFA0A4AB),
      fontSize = 13.sp,
    )
  }

  internal val `lambda$_94506400`: @Composable () -> Unit = {
    Text(
      text = "请输入：我确认注销这个账号",
      color = Color(0xFFA0A4AB),
      fontSize = 13.sp,
    )
  }

  internal val `lambda$1827746707`: @Composable () -> Unit = {
    Text(
      text = "图形验证码",
      color = Color(0xFFA0A4AB),
      fontSize = 13.sp,
    )
  }

  internal val `lambda$_468636100`: @Composable () -> Unit = {
    Text(
      text = "输入短信验证码",
      color = Color(0xFFA0A4AB),
      fontSize = 13.sp,
    )
  }

  internal val `lambda$563876479`: @Composable () -> Unit = {
    Text(
      text = "请输入账号密码以确认注销",
      color = Color(0xFFA0A4AB),
      fontSize = 13.sp,
    )
  }

  /**
   * The RowScope receiver lets this lambda fill a Row-based content slot such as a button's.
   */
  internal val `lambda$847504819`: @Composable RowScope.() -> Unit = {
    Text(
      text = "取消",
      color = Color(0xFF8E8E93),
      fontSize = 14.sp,
    )
  }
}
