/*
 * Orders files oldest first by lastModified milliseconds; files with equal timestamps compare as
 * equal.
 */
package com.torvotra.instantprint.data.camera.wotu

import java.io.File

import kotlin.comparisons.compareValues

/** 按 lastModified 升序排列。 */
internal class FileModifiedComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int =
        compareValues(a.lastModified(), b.lastModified())
}
