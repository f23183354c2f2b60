/*
 * Swapping b and a in compareValues reverses natural name order, so larger names sort first.
 */
package com.torvotra.instantprint.data.camera.wotu

import com.torvotra.instantprint.data.model.CameraPhoto

import kotlin.comparisons.compareValues

/** 按照片名从大到小排列。 */
internal class PhotoNameDescendingComparator : Comparator<CameraPhoto> {
    override fun compare(a: CameraPhoto, b: CameraPhoto): Int = compareValues(b.name, a.name)
}
