/*
 * Reports that the selected range holds no readable photos, and ends with zero successes and
 * failures.
 */
package com.torvotra.instantprint.ui

/** 选范围后没有可读照片。 */
internal fun reportNoCameraReadCandidates(onStatus: (String) -> Unit, onDone: (Int, Int) -> Unit) {
    onStatus("所选范围内没有可读取的照片")
    onDone(0, 0)
}
