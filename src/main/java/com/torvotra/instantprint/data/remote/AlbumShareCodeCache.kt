/*
 * Process-wide map from album id to trimmed share code, filled by remember and read by codeOf;
 * nothing removes entries.
 */
package com.torvotra.instantprint.data.remote

object AlbumShareCodeCache {
    private val map = HashMap<Int, String>()

    fun remember(albums: List<AlbumItem>) {
        for (album in albums) {
            val code = album.shareCode?.trim()
            // Null or blank codes are skipped, so an id keeps any code remembered earlier.
            if (!code.isNullOrEmpty()) {
                map[album.id] = code
            }
        }
    }

    fun codeOf(albumId: Int): String? = map[albumId]
}
