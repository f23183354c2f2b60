/*
 * Reports a failed star-mark read with a hint and advice to choose another mode.
 */
package com.torvotra.instantprint.ui

/** 星标读取失败时的提示：按需弹出尼康星标不支持提示，并在状态栏给出改选建议。 */
internal fun MainViewModel.reportStarFilterFailure(
    onStatus: (String) -> Unit,
    msg: String,
    onDone: (Int, Int) -> Unit,
) {
    showNikonMarkUnsupportedHintIfNeeded()
    onStatus("$msg（请改选「自动读取」或「手动读取」）")
    // A failure count of -1 sets this apart from the zero-count outcomes.
    onDone(0, -1)
}
