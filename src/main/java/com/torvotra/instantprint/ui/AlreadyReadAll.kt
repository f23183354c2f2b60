/*
 * Reports that every photo on the card was read before, and ends with zero counts.
 */
package com.torvotra.instantprint.ui

/** 卡内照片此前已全部读取过，提示改用「手动读取」重新导入。 */
internal fun reportNothingNew(onStatus: (String) -> Unit, onDone: (Int, Int) -> Unit) {
    onStatus("卡内照片此前已全部读取过，可改用「手动读取」重新导入")
    onDone(0, 0)
}
