package com.torvotra.instantprint.ui.screens

import com.torvotra.instantprint.data.remote.AlbumItem

// Maps a list index to the content type of the album at that position.
internal class AlbumConsoleContentType(private val contentType: (item: AlbumItem) -> Any?, private val items: List<AlbumItem>): Function1<Int, Any?> {
                  override fun invoke(index: kotlin.Int): kotlin.Any? {
                    // Throws IndexOutOfBoundsException unless index is below items.size; the type
                    // comes from the contentType lambda.
                    return contentType(items[index])
                  }
                }
