/*
 * Orders camera photos newest first, by comparing dateTaken with the arguments swapped.
 */
package com.torvotra.instantprint.data.camera

import com.torvotra.instantprint.data.model.CameraPhoto

import java.util.Comparator

class PhotoDateTakenDescending : Comparator<CameraPhoto> {
    override fun compare(a: CameraPhoto, b: CameraPhoto): Int {
        return compareValues(b.dateTaken, a.dateTaken)
    }
}
