/*
 * Renders the album console as a pull-to-refresh list: a promo banner, then a loading skeleton, an
 * empty view or one card per album, chosen from the album list and a status string. Each card
 * opens a full-screen manage dialog whose four actions either hand the album id back to the caller
 * or open a share-preview web dialog. State that opens dialogs is local and remembered: one banner
 * slide at console level, and two flags per card, so closing the manage dialog and opening the
 * preview happen in one click handler. Navigation and data loading are left to the callbacks.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import coil3.compose.AsyncImage

import com.torvotra.instantprint.data.remote.AlbumItem
import com.torvotra.instantprint.data.remote.PhotoLiveApi
import com.torvotra.instantprint.ui.DialogMessageHost
import com.torvotra.instantprint.ui.theme.primary
import com.torvotra.instantprint.ui.theme.textHint
import com.torvotra.instantprint.ui.theme.textPrimary
import com.torvotra.instantprint.ui.theme.textSecondary

/**
 * Only the exact string "loading" in albumsState counts as busy; any other value is treated as
 * idle. Each callback receives the id of the album whose card or action was tapped.
 */
@Composable
fun AlbumConsole(
    albums: List<AlbumItem>,
    albumsState: String,
    isUploading: Boolean,
    onRefresh: () -> Unit,
    onSelect: (Int) -> Unit,
    onManagePhotos: (Int) -> Unit,
    onManageAlbums: (Int) -> Unit
) {
    // The banner slide whose page is open in the web dialog. Null means no dialog is shown, and
    // dismissing the dialog resets it to null.
    var mainWebSlide by remember { mutableStateOf<PromoSlide?>(null) }
    Box(modifier = Modifier.fillMaxSize()) {
        // The refresh indicator comes straight from albumsState, so onRefresh is expected to set
        // it to "loading" and clear it when done.
        PullToRefreshWrapper(isRefreshing = albumsState == "loading", onRefresh = onRefresh, modifier = Modifier.fillMaxSize()) {
            LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(top = 6.dp, bottom = 84.dp)) {
                item(key = "console_banner") {
                    // Slides with a blank url are ignored, so tapping them opens nothing.
                    AlbumConsoleBanner { slide ->
                        slide.url.takeIf { it.isNotBlank() }?.let { mainWebSlide = slide }
                    }
                }
                // The skeleton shows only for a first load with nothing to display. A refresh over
                // an existing list keeps the cards and adds the small spinner below instead.
                if (albumsState == "loading" && albums.isEmpty()) {
                    item(key = "console_loading") { LoadingSkeleton() }
                } else if (albums.isEmpty()) {
                    item(key = "console_empty") { EmptyAlbumConsole() }
                } else {
                    // Album ids serve as lazy-list keys, so they must be unique within the list,
                    // since LazyColumn rejects duplicate keys. Keying also keeps each card's
                    // remembered dialog flags with its album when the list reorders.
                    items(albums, key = { it.id }) { album ->
                        val locked = isUploading
                        AlbumConsoleCard(
                            album = album,
                            isLocked = locked,
                            onClick = { onSelect(album.id) },
                            onManagePhotos = { onManagePhotos(album.id) },
                            onManageAlbums = { onManageAlbums(album.id) }
                        )
                    }
                }
            }
        }
        // Drawn over the list, not inside it, so it stays pinned at the top while the list scrolls
        // during a refresh.
        if (albumsState == "loading" && albums.isNotEmpty()) {
            CircularProgressIndicator(
                modifier = Modifier.align(Alignment.TopCenter).padding(top = 10.dp).size(18.dp),
                color = primary,
                strokeWidth = 2.dp
            )
        }
    }
    // Composed outside the Box, so the web dialog is independent of the list layout and survives
    // list recomposition until dismissed.
    mainWebSlide?.let { slide ->
        InAppWebViewDialog(url = slide.url, title = slide.title, onDismiss = { mainWebSlide = null })
    }
}

/**
 * A tap on the card never calls onClick directly. It opens the manage dialog, and onClick,
 * onManagePhotos and onManageAlbums run only from that dialog's rows.
 */
@Composable
fun AlbumConsoleCard(
    album: AlbumItem,
    isLocked: Boolean,
    onClick: () -> Unit,
    onManagePhotos: () -> Unit,
    onManageAlbums: () -> Unit
) {
    // Both flags live in this card's composition, so each card can hold its own open dialog, and
    // the flags are dropped when the card leaves the list.
    var showManageDialog by remember { mutableStateOf(false) }
    var showShareDialog by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .shadow(2.dp, RoundedCornerShape(14.dp))
            .clip(RoundedCornerShape(14.dp))
            .background(Color.White)
    ) {
        // When locked, the row ignores taps and is drawn at 60% opacity. Because alpha comes after
        // clickable and padding, it fades only the content, not the touch area.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = !isLocked) { showManageDialog = true }
                .padding(horizontal = 16.dp, vertical = 12.dp)
                .alpha(if (isLocked) 0.6f else 1f),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The thumbnail box is fixed at 120dp wide with a 16:9 ratio, so it is 67.5dp tall.
            // Covers are fitted inside it, not cropped.
            Box(
                modifier = Modifier
                    .width(120.dp)
                    .aspectRatio(16f / 9f)
                    .clip(RoundedCornerShape(8.dp))
                    .background(primary.copy(alpha = 0.12f))
            ) {
                // A non-blank backgroundUrl wins. With backgroundUrl empty or null, coverUrl is
                // used even if it is itself null or blank.
                val cover = album.backgroundUrl?.takeIf { it.isNotBlank() } ?: album.coverUrl
                // If neither URL has text, the placeholder icon is drawn. For a matching host, a
                // URL with no query gets "?x-oss-process=image/resize,w_400" appended, and one
                // that already has '?' gets the same parameter joined with '&'. Any other host is
                // loaded unchanged.
                if (!cover.isNullOrBlank()) {
                    // Ask the image service for a downscaled thumbnail
                    val fitCover = if (cover.contains("aliyuncs.com/") || cover.contains("img.photos.example/"))
                        "$cover${if (cover.contains('?')) '&' else '?'}x-oss-process=image/resize,w_400"
                    else cover
                    AsyncImage(fitCover, null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                } else {
                    Icon(
                        Icons.Default.AddPhotoAlternate,
                        null,
                        modifier = Modifier.align(Alignment.Center).size(24.dp),
                        tint = primary.copy(alpha = 0.45f)
                    )
                }
            }
            Spacer(Modifier.width(12.dp))
            // Takes the width left after the 120dp thumbnail and 12dp spacer, so long names and
            // dates wrap here rather than push the row wider.
            Column(modifier = Modifier.weight(1f)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // fill = false lets the name shrink to its own width but never take more than
                    // the space left in the row.
                    Text(
                        album.name,
                        modifier = Modifier.weight(1f, fill = false),
                        color = textPrimary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
                Spacer(Modifier.height(4.dp))
                // The photo count is shown as is, including zero.
                Text("${album.photoCount} 张照片", color = textSecondary, fontSize = 12.sp)
                // The date line is omitted when eventDate is null or blank, so the card becomes
                // one line shorter.
                if (!album.eventDate.isNullOrBlank()) {
                    Text(
                        "活动日期：${album.eventDate}",
                        color = textSecondary,
                        fontSize = 11.sp
                    )
                }
            }
        }
    }

    if (showManageDialog) {
        // Turning off the platform default width lets the content fill the whole window, so the
        // dimmed backdrop below can cover the screen.
        Dialog(onDismissRequest = { showManageDialog = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            val dialogInteraction = remember { MutableInteractionSource() }
            val cardInteraction = remember { MutableInteractionSource() }
            // Tapping the dimmed area closes the dialog. Passing a null indication draws no ripple
            // over the scrim.
            Box(
                Modifier.fillMaxSize().background(Color(0x99000000))
                    .clickable(interactionSource = dialogInteraction, indication = null) { showManageDialog = false },
                contentAlignment = Alignment.Center
            ) {
                // The empty clickable on the card consumes taps, so taps inside the card do not
                // reach the backdrop and close the dialog.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 32.dp)
                        .clip(RoundedCornerShape(24.dp))
                        .background(Color.White)
                        .clickable(interactionSource = cardInteraction, indication = null) {}
                        .padding(horizontal = 20.dp, vertical = 24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        album.name,
                        modifier = Modifier.fillMaxWidth(),
                        color = textPrimary,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Spacer(Modifier.height(18.dp))
                    // Every action row closes the manage dialog first and then runs its action, so
                    // no action leaves the dialog open behind the screen it leads to.
                    AlbumManageRow(Icons.Default.PlayArrow, "进入照片直播", highlighted = true) {
                        showManageDialog = false
                        onClick()
                    }
                    Spacer(Modifier.height(10.dp))
                    AlbumManageRow(Icons.Default.PhotoLibrary, "管理照片") {
                        showManageDialog = false
                        onManagePhotos()
                    }
                    Spacer(Modifier.height(10.dp))
                    AlbumManageRow(Icons.Default.Folder, "相册修改") {
                        showManageDialog = false
                        onManageAlbums()
                    }
                    Spacer(Modifier.height(10.dp))
                    // Preview does not call back to the caller. It switches this card from the
                    // manage dialog to the share dialog within one click, so only one of them is
                    // visible at a time.
                    AlbumManageRow(Icons.Default.Visibility, "预览相册") {
                        showManageDialog = false
                        showShareDialog = true
                    }
                }
            }
            // Composed inside the Dialog content, so it belongs to the dialog's own window and not
            // to the screen behind it.
            DialogMessageHost()
        }
    }

    // The preview address comes from PhotoLiveApi.shareUrl for this album's id. Dismissing only
    // clears the flag; the manage dialog stays closed.
    if (showShareDialog) {
        InAppWebViewDialog(
            url = PhotoLiveApi.shareUrl(album.id),
            title = "相册预览",
            onDismiss = { showShareDialog = false }
        )
    }
}

/**
 * One tappable action row inside the manage dialog. highlighted switches it from a light gray
 * background with primary-colored icons to a primary background with white text and icons.
 */
@Composable
fun AlbumManageRow(icon: ImageVector, label: String, highlighted: Boolean = false, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(if (highlighted) primary else Color(0xFFF3F4F6))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 15.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, null, Modifier.size(20.dp), tint = if (highlighted) Color.White else primary)
        Spacer(Modifier.width(12.dp))
        // The label takes all width between the leading icon and the trailing arrow and is cut to
        // one line, so the arrow stays at the right edge.
        Text(label, Modifier.weight(1f), color = if (highlighted) Color.White else textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, Modifier.size(20.dp), tint = if (highlighted) Color.White.copy(alpha = 0.85f) else textHint)
    }
}
