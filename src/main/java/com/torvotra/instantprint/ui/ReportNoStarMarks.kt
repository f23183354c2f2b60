/*
 * Reports a card without starred photos, showing the same hint as a failed star-mark read.
 */
package com.torvotra.instantprint.ui

/** 卡内没有星标照片。 */
internal fun MainViewModel.reportNoStarredPhotos(onStatus: (String) -> Unit, onDone: (Int, Int) -> Unit) {
    showNikonMarkUnsupportedHintIfNeeded()
    onStatus("卡内没有带星标的照片")
    onDone(0, 0)
}
