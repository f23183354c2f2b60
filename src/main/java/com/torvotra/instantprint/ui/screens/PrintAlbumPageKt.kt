/*
 * Holds reusable composable content for a print album page, each kept as a field of one object so
 * the same lambda instance is reused instead of rebuilt. The fields group into confirm-and-cancel
 * labels with a title for printing a photo, skipping a photo and deleting the cache, plus a close
 * icon and an animated subtitle.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvotra.instantprint.ui.theme.TextHint

internal object ComposableSingletonsPrintAlbumPageKt {
  /**
   * The content description "关闭" is what accessibility services announce for this 14 dp icon.
   */
  internal val `lambda$293308752` : @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Close, contentDescription = "关闭", modifier = Modifier.size(14.dp), tint = Color(0xFF9AA0A6))
  }

  /**
   * The RowScope receiver lets these labels fill row-scoped content slots, such as Material 3
   * button bodies.
   */
  internal val printButtonLabel : @Composable RowScope.() -> Unit = {
    Text(text = "打印")
  }

  internal val cancelPrintLabel : @Composable RowScope.() -> Unit = {
    Text(text = "取消")
  }

  internal val printPhotoTitle : @Composable () -> Unit = {
    Text(text = "打印照片")
  }

  internal val `lambda$-1409735300` : @Composable RowScope.() -> Unit = {
    Text(text = "跳过")
  }

  internal val `lambda$-1204781314` : @Composable RowScope.() -> Unit = {
    Text(text = "取消")
  }

  internal val `lambda$-1274434749` : @Composable () -> Unit = {
    Text(text = "跳过照片")
  }

  /**
   * Only this label sets its own color, overriding whatever text color the enclosing slot
   * supplies.
   */
  internal val `lambda$1454141660` : @Composable RowScope.() -> Unit = {
    Text(text = "删除", color = Color(0xFFDC2626))
  }

  internal val `lambda$1342233438` : @Composable RowScope.() -> Unit = {
    Text(text = "取消")
  }

  internal val `lambda$-386076125` : @Composable () -> Unit = {
    Text(text = "删除缓存")
  }

  /**
   * Receives the string that AnimatedContent is currently showing, so each new subtitle animates
   * in, centered inside 24 dp side margins.
   */
  internal val `lambda$799691820` : @Composable AnimatedContentScope.(String) -> Unit = { subtitle ->
    Text(
      text = subtitle,
      modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp).padding(top = 7.dp),
      color = TextHint,
      fontSize = 13.sp,
      textAlign = TextAlign.Center
    )
  }
}
