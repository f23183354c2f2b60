/*
 * Holds the text for three buttons: close, re-check and copy the self-check result, all at the
 * same 12sp size so they match.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/** Stateless button contents used by `CameraSelfCheckDialog`, held once as singletons. */
public object ComposableSingletonsCameraSelfCheckDialogKt {
  /**
   * Typed as a RowScope extension so it fits a Material button's content slot; only the font size
   * is set, and color comes from the button.
   */
  internal val `lambda$169849409`: @Composable RowScope.() -> Unit = @Composable {
            Text("关闭", fontSize = 12.sp)
        }

  internal val `lambda$-141316693`: @Composable RowScope.() -> Unit = @Composable {
            Text("重新检查", fontSize = 12.sp)
        }

  internal val `lambda$1856835071`: @Composable RowScope.() -> Unit = @Composable {
            Text("复制自检结果", fontSize = 12.sp)
        }
}
