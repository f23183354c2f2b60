/*
 * Draws a single-row header for an album workspace with a back button, the album name, an optional
 * info button and a share menu. Two pieces of remembered state link the parts: one opens the
 * dropdown menu, and the other shows a preview dialog below the row. The menu actions all build on
 * the album's share URL from PhotoLiveApi.shareUrl, except poster generation, which asks the view
 * model for a URL in a coroutine and passes it to onPosterUrl. Navigation and help stay with the
 * caller through the onBack, onPosterUrl and onUploadHelp callbacks.
 */
package com.torvotra.instantprint.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvotra.instantprint.R
import com.torvotra.instantprint.data.remote.PhotoLiveApi
import com.torvotra.instantprint.ui.PhotoLiveViewModel
import com.torvotra.instantprint.ui.components.Toast
import com.torvotra.instantprint.ui.theme.textPrimary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Only albumId and albumName feed the share and poster actions; viewModel is used only to get the
 * poster URL.
 */
@Composable
fun AlbumWorkspaceHeader(
    albumId: Int,
    albumName: String,
    viewModel: PhotoLiveViewModel,
    onBack: () -> Unit,
    onPosterUrl: (String) -> Unit,
    onUploadHelp: (() -> Unit)? = null
) {
    // Stays true only until a menu item is tapped or the menu is dismissed, since every item's
    // onClick first resets it.
    var showMenu by remember { mutableStateOf(false) }
    // Set from the preview menu item and cleared by the dialog's dismiss callback, so the dialog
    // outlives the closed menu.
    var showPreview by remember { mutableStateOf(false) }
    val context = LocalContext.current
    // Coroutines launched here are cancelled when this header leaves composition, which also drops
    // a poster request still in flight.
    val scope = rememberCoroutineScope()

    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(30.dp)
                .clip(CircleShape)
                .clickable { onBack() },
            contentAlignment = Alignment.Center
        ) {
            Icon(painterResource(R.drawable.workspace_arrow_back), contentDescription = "退出", modifier = Modifier.size(17.dp), tint = textPrimary)
        }
        Spacer(Modifier.width(2.dp))
        // The weight takes all leftover width, so the buttons after it sit at the right edge and a
        // long name is cut to one ellipsized line.
        Text(
            albumName, modifier = Modifier.weight(1f), color = textPrimary, fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1
        )

        // With no callback the info button is left out entirely, not shown disabled.
        if (onUploadHelp != null) {
            Box(
                modifier = Modifier
                    .size(30.dp)
                    .clip(CircleShape)
                    .clickable { onUploadHelp() },
                contentAlignment = Alignment.Center
            ) {
                Icon(painterResource(R.drawable.workspace_info), contentDescription = "上传状态说明", modifier = Modifier.size(17.dp), tint = textPrimary)
            }
        }

        // The wrapping Box gives the DropdownMenu the share button as its anchor, so the menu
        // opens next to that button.
        Box(contentAlignment = Alignment.TopStart) {
            Box(
                modifier = Modifier
                    .size(30.dp)
                    .clip(CircleShape)
                    .clickable { showMenu = true },
                contentAlignment = Alignment.Center
            ) {
                Icon(painterResource(R.drawable.workspace_share), contentDescription = "分享", modifier = Modifier.size(17.dp), tint = textPrimary)
            }
            DropdownMenu(
                expanded = showMenu,
                onDismissRequest = { showMenu = false },
                shape = RoundedCornerShape(14.dp),
                containerColor = Color.White
            ) {
                // Opens the album page in an in-app preview dialog
                DropdownMenuItem(
                    text = { Text("预览相册") },
                    onClick = { showMenu = false; showPreview = true },
                    leadingIcon = {}
                )
                // A loading toast shows at once because the poster URL may need a network round
                // trip before anything else appears.
                DropdownMenuItem(
                    text = { Text("生成海报") },
                    onClick = {
                        showMenu = false
                        Toast.makeText(context, "正在加载…", Toast.LENGTH_SHORT).show()
                        scope.launch {
                            // A null result is the only failure signal handled here; any exception
                            // thrown by ensurePosterUrl is not caught in this block.
                            val url = viewModel.ensurePosterUrl(albumId)
                            // Running the callback and the failure toast on the main dispatcher
                            // keeps UI work on the main thread, wherever ensurePosterUrl resumes.
                            withContext(Dispatchers.Main) {
                                if (url != null) onPosterUrl(url)
                                else Toast.makeText(context, "海报生成失败，请稍后重试", Toast.LENGTH_SHORT).show()
                            }
                        }
                    },
                    leadingIcon = {}
                )
                DropdownMenuItem(
                    text = { Text("分享链接") },
                    onClick = {
                        showMenu = false
                        try {
                            // A plain-text ACTION_SEND carries the album name and the share URL in
                            // one message, so any app that accepts text can take it.
                            val intent = Intent(Intent.ACTION_SEND).apply {
                                type = "text/plain"
                                putExtra(Intent.EXTRA_TEXT, "【$albumName】相册链接：${PhotoLiveApi.shareUrl(albumId)}")
                            }
                            // The chooser lets the user pick a target each time; if launching it
                            // throws, the catch shows a failure toast and the header keeps
                            // running.
                            context.startActivity(Intent.createChooser(intent, "分享相册链接"))
                        } catch (e: Exception) {
                            Toast.makeText(context, "分享失败，请重试", Toast.LENGTH_SHORT).show()
                        }
                    },
                    leadingIcon = {}
                )
                // Copies only the bare share URL, without the album name that the send intent
                // adds.
                DropdownMenuItem(
                    text = { Text("复制链接") },
                    onClick = {
                        showMenu = false
                        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        cm.setPrimaryClip(ClipData.newPlainText("相册链接", PhotoLiveApi.shareUrl(albumId)))
                        Toast.makeText(context, "链接已复制", Toast.LENGTH_SHORT).show()
                    },
                    leadingIcon = {}
                )
            }
        }
    }

    // The dialog is composed outside the Row, so it does not take part in the header layout; its
    // close lambda resets showPreview.
    if (showPreview) {
        InAppWebViewDialog(PhotoLiveApi.shareUrl(albumId), "相册预览") { showPreview = false }
    }
}
