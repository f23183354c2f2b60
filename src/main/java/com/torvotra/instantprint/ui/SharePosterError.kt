/*
 * Shows a toast for a failed poster generation, with a readable error description.
 */
package com.torvotra.instantprint.ui

internal class SharePosterError(
    private val model: PhotoLiveViewModel,
    private val e: Exception,
) {
    fun show() {
        model._toastMessage.value = "海报生成失败：${friendlyNetworkError(e)}"
    }
}
