/*
 * Posts running progress, such as 2/5 when two of five photos are done.
 */
package com.torvotra.instantprint.ui

/** 读取进度汇报。 */
private fun reportProgress(onStatus: (String) -> Unit, done: Int, total: Int) {
    onStatus("读取中 $done/$total...")
}
