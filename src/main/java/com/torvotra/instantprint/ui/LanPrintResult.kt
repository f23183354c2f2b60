/*
 * Immutable value that pairs a photo id with a print count.
 */
package com.torvotra.instantprint.ui

data class LanPrintResult(val photoId: String, val printCount: Int)
