package com.torvotra.instantprint.ui

import kotlin.collections.Grouping

/** Grouping de statuts d'upload, chaque statut étant sa propre clé. */
private class PhotoLiveUploadStatusGrouping(
    private val source: Iterable<PhotoLiveUploadStatus>
) : Grouping<PhotoLiveUploadStatus, PhotoLiveUploadStatus> {
    /**
     * Each status is its own key, so eachCount() yields one count per status.
     */
    override fun sourceIterator(): Iterator<PhotoLiveUploadStatus> = source.iterator()
    override fun keyOf(element: PhotoLiveUploadStatus): PhotoLiveUploadStatus = element
}
