/*
 * Groups failure kinds by the kind itself, so grouping operations such as eachCount give one count
 * per kind.
 */
package com.torvotra.instantprint.ui

import kotlin.collections.Grouping

class PhotoLiveViewModelFinalizeUploadGrouping(
    private val source: Iterable<UploadFailureKind>,
) : Grouping<UploadFailureKind, UploadFailureKind> {
    override fun sourceIterator(): Iterator<UploadFailureKind> = source.iterator()

    override fun keyOf(element: UploadFailureKind): UploadFailureKind = element
}
