/*
 * Holds two fixed composable lambdas used as lazy-list item content for the album console: a
 * loading row and an empty-state block. Both take a LazyItemScope receiver, so they can be passed
 * directly as the content of an item in a lazy list. They read only theme colors and constants and
 * capture no state, so the object hands out the same lambda instances on every recomposition.
 * Colors come from the shared theme values primary, textSecondary and textHint.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.torvotra.instantprint.ui.theme.primary
import com.torvotra.instantprint.ui.theme.textHint
import com.torvotra.instantprint.ui.theme.textSecondary

// Shared, capture-free composable lambdas of the album console list items.
@Suppress("ObjectPropertyName")
public object ComposableSingletonsAlbumConsoleComponentsKt {
  // Loading row shown while the albums are fetched
  internal val `lambda$1558790009`: @Composable LazyItemScope.() -> Unit = {
    Row(
      modifier = Modifier.fillMaxWidth().height(120.dp),
      horizontalArrangement = Arrangement.Center,
      verticalAlignment = Alignment.CenterVertically
    ) {
      // The 20dp spinner has a 2dp stroke. The row's fixed 120dp height and centred arrangement
      // place the spinner and caption in the middle of that band.
      CircularProgressIndicator(
        modifier = Modifier.size(20.dp),
        color = primary,
        strokeWidth = 2.dp
      )
      // A 10dp horizontal gap separates the spinner from its caption.
      Spacer(Modifier.width(10.dp))
      Text(
        text = "正在加载相册...",
        color = textSecondary,
        fontSize = 12.sp
      )
    }
  }

  // Empty state shown when there are no albums
  internal val `lambda$894173104`: @Composable LazyItemScope.() -> Unit = {
    Column(
      modifier = Modifier.fillMaxWidth().padding(vertical = 60.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.CenterHorizontally
    ) {
      // The icon is decorative, so a null contentDescription keeps it out of accessibility output.
      // Its tint is textHint at 60% alpha, fainter than plain hint text.
      Icon(
        imageVector = Icons.Default.AddPhotoAlternate,
        contentDescription = null,
        modifier = Modifier.size(48.dp),
        tint = textHint.copy(alpha = 0.6f)
      )
      Spacer(Modifier.height(10.dp))
      // The message tells the user to create an album on the website before uploading.
      Text(
        text = "暂无相册，请到网站新建相册后再上传",
        color = textSecondary,
        fontSize = 13.sp
      )
    }
  }
}
