/*
 * Immutable reference to a project and its album.
 */
package com.torvotra.instantprint.ui

data class ProjectAlbumInfo(
    val name: String = "",
    val albumId: Int = 0,
    val albumName: String = "",
    val isGeneralProject: Boolean = false,
) {
    /**
     * Null for general projects or non-positive ids: albumId 0 gives null, while 7 gives 7 unless
     * isGeneralProject is true.
     */
    val effectiveAlbumId: Int?
        get() = if (isGeneralProject || albumId <= 0) null else albumId
}
