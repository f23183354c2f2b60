/*
 * Supplies three fixed pieces of dialog content: a close icon in the theme's secondary text color,
 * a small 13sp text label, and a check icon in the primary color. Each is a parameterless
 * composable stored in a val that reads no state and takes no input, so every caller shares one
 * instance.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.torvotra.instantprint.ui.theme.Primary
import com.torvotra.instantprint.ui.theme.TextSecondary

/**
 * Stateless `@Composable` lambdas used by `CameraBrowseDialog`, held once as singletons.
 */
public object ComposableSingletonsCameraBrowseDialogKt {
  internal val `lambda$802106578`: @Composable () -> Unit = @Composable {
      // The second argument is the content description, so accessibility services announce this
      // icon rather than skipping it as decorative.
      Icon(Icons.Default.Close, "关闭", tint = TextSecondary)
    }

  internal val `lambda$-976738704`: @Composable () -> Unit = @Composable {
        Text("双卡", fontSize = 13.sp)
    }

  internal val `lambda$-1724069760`: @Composable () -> Unit = @Composable {
            // The Primary tint sets this mark apart from the TextSecondary close icon above.
            Icon(Icons.Default.Check, "当前卡槽", tint = Primary)
        }
}
