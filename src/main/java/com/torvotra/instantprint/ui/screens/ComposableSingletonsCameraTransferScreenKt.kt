/*
 * Provides three fixed composable pieces: a white close icon, a padded row that pairs a
 * photo-library icon with a primary-colored label, and an icon-and-text body for a skip action.
 * None of them reads state, so each one is shared by every call site.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvotra.instantprint.ui.theme.Primary

/**
 * Stateless `@Composable` lambdas used by [CameraTransferScreen]: the close icon, the "read camera photos"
 * label row and the skip button content, held once as singletons.
 */
public object ComposableSingletonsCameraTransferScreenKt {
  internal val closeIcon: @Composable () -> Unit = @Composable {
      // The tint is fixed to Color.White instead of a theme color, so it does not follow the
      // surrounding content color.
      Icon(Icons.Default.Close, "关闭", tint = Color.White)
    }

  internal val readCameraPhotosLabel: @Composable () -> Unit = @Composable {
        // The padding sits inside the Row, so the label always gets 14dp at the left and right and
        // 7dp at the top and bottom, whatever hosts it.
        Row(
            modifier = Modifier
                .padding(horizontal = 14.dp, vertical = 7.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null content description marks the icon as decorative, so accessibility services
            // read only the text beside it.
            Icon(
                Icons.Default.PhotoLibrary,
                null,
                Modifier.size(16.dp),
                tint = Primary,
            )
            Spacer(Modifier.width(6.dp))
            Text(
                "读取相机照片",
                color = Primary,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }

  /**
   * Unlike the two lambdas above, this one is a RowScope extension, so the caller's Row, such as a
   * button's, lays it out and no Row is declared here.
   */
  internal val skipButtonLabel: @Composable RowScope.() -> Unit = @Composable {
            Icon(
                Icons.Default.SkipNext,
                null,
                Modifier.size(20.dp),
            )
            Spacer(Modifier.width(8.dp))
            Text(
                "跳过",
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
        }
}
