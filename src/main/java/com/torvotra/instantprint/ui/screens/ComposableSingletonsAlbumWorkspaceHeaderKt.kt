/*
 * Keeps four label-and-icon pairs of composable content for an album workspace header, each held
 * as a val of a singleton object. Because the lambdas live at object level, each one is created
 * once, and every read returns that same instance rather than a new lambda. All four labels use
 * 12.5sp text. All four icons are drawn at 16dp and tinted with primary.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvotra.instantprint.R
import com.torvotra.instantprint.ui.theme.primary

public object ComposableSingletonsAlbumWorkspaceHeaderKt {
  /**
   * The labels set no color, so they take whatever content color the calling slot provides.
   */
  internal val `lambda$_1025274673`: @Composable () -> Unit = {
    Text(
      text = "预览相册",
      fontSize = 12.5.sp,
    )
  }

  /**
   * A null contentDescription means screen readers skip this icon, so any spoken meaning has to
   * come from the text label that goes with it.
   */
  internal val `lambda$_665278382`: @Composable () -> Unit = {
    Icon(
      painter = painterResource(R.drawable.workspace_visibility),
      contentDescription = null,
      modifier = Modifier.size(16.dp),
      tint = primary,
    )
  }

  internal val `lambda$744102150`: @Composable () -> Unit = {
    Text(
      text = "相册海报",
      fontSize = 12.5.sp,
    )
  }

  internal val `lambda$_1191813175`: @Composable () -> Unit = {
    Icon(
      painter = painterResource(R.drawable.workspace_image),
      contentDescription = null,
      modifier = Modifier.size(16.dp),
      tint = primary,
    )
  }

  internal val `lambda$_1459335609`: @Composable () -> Unit = {
    Text(
      text = "分享链接",
      fontSize = 12.5.sp,
    )
  }

  internal val `lambda$899716362`: @Composable () -> Unit = {
    Icon(
      painter = painterResource(R.drawable.workspace_share),
      contentDescription = null,
      modifier = Modifier.size(16.dp),
      tint = primary,
    )
  }

  internal val `lambda$632193928`: @Composable () -> Unit = {
    Text(
      text = "复制链接",
      fontSize = 12.5.sp,
    )
  }

  /**
   * Changing the size or tint here changes this icon alone, since each icon lambda sets its own
   * modifier and tint.
   */
  internal val `lambda$_1303721397`: @Composable () -> Unit = {
    Icon(
      painter = painterResource(R.drawable.workspace_content_copy),
      contentDescription = null,
      modifier = Modifier.size(16.dp),
      tint = primary,
    )
  }
}
