/*
 * Announces that star marks are being read; only the size of the handle list is shown.
 */
package com.torvotra.instantprint.ui

/** 开始读星标。 */
internal fun reportStarFiltering(onStatus: (String) -> Unit, handles: List<Int>) {
    onStatus("正在读取星标（${handles.size} 张）...")
}
