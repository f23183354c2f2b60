package com.torvotra.instantprint.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.torvotra.instantprint.ui.theme.TextSecondary

/** Stateless `@Composable` lambda used by `CameraReadPromptDialog`, held once as a singleton. */
public object ComposableSingletonsCameraReadPromptDialogKt {
  internal val `lambda$-1799738303`: @Composable () -> Unit = @Composable {
      // Same icon, description and tint as the browse dialog's close icon, but a separate value,
      // so changing one leaves the other as it is.
      Icon(Icons.Default.Close, "关闭", tint = TextSecondary)
    }
}
