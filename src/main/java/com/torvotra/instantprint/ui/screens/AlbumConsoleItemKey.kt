package com.torvotra.instantprint.ui.screens

import com.torvotra.instantprint.data.remote.AlbumItem

// Maps a list index to the key of the album at that position.
internal class AlbumConsoleItemKey(private val key: (item: AlbumItem) -> Any, private val items: List<AlbumItem>): Function1<Int, Any> {
                  override fun invoke(index: kotlin.Int): kotlin.Any {
                    // Throws IndexOutOfBoundsException unless index is below items.size; keys come
                    // from the key lambda.
                    return key(items[index])
                  }
                }
