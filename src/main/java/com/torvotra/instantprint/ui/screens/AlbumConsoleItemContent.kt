/*
 * Renders one row of a lazy album list. It takes the row's index, looks up the album, and passes
 * the card the shared upload flag plus click handlers bound to that album's id.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.torvotra.instantprint.data.remote.AlbumItem

internal class AlbumConsoleItemContent(
                  private val items: List<AlbumItem>,
                  private val isUploading: Boolean,
                  private val onSelect: (albumId: Int) -> Unit,
                  private val onManagePhotos: (albumId: Int) -> Unit,
                  private val onManageAlbums: (albumId: Int) -> Unit
                ) {
                  @Composable
                  operator fun invoke(scope: LazyItemScope, index: Int) {
                    val album = items[index]
                    // Each handler is remembered against both the outer callback and the album.
                    // The card therefore gets the same lambda across recompositions, and a new one
                    // only when either of those changes.
                    val onSelect = remember(onSelect, album) { { onSelect(album.id) } }
                    val onManagePhotos = remember(onManagePhotos, album) { { onManagePhotos(album.id) } }
                    val onManageAlbums = remember(onManageAlbums, album) { { onManageAlbums(album.id) } }
                    AlbumConsoleCard(
                      album,
                      isUploading,
                      onSelect,
                      onManagePhotos,
                      onManageAlbums
                    )
                  }
                }
