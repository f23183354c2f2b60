/*
 * Keeps fixed composable content for a phone-binding dialog as singleton vals: a close label, plus
 * a label and an icon for each of the phone-number and SMS-code inputs.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

public object ComposableSingletonsBindPhoneDialogKt {
  /**
   * The RowScope receiver means this lambda can only be passed to a slot that calls it inside a
   * Row scope, such as a button's content.
   */
  internal val `lambda$_2020922722`: @Composable RowScope.() -> Unit = {
    Text(
      text = "关闭",
      color = Color(4287532691),
      fontSize = 14.sp,
    )
  }

  internal val `lambda$1054676850`: @Composable () -> Unit = {
    Text(text = "手机号（11位）")
  }

  /**
   * Unlike the header icons, these icons give a content description, so screen readers announce
   * them.
   */
  internal val `lambda$_327131088`: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Phone,
      contentDescription = "手机号",
      tint = BrandMint,
    )
  }

  internal val `lambda$_1772408297`: @Composable () -> Unit = {
    Text(text = "短信验证码")
  }

  internal val `lambda$1682321109`: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.VpnKey,
      contentDescription = "短信验证码",
      tint = BrandMint,
    )
  }
}
