/*
 * Shows a toast saying the poster is being generated.
 */
package com.torvotra.instantprint.ui

internal class SharePosterGenerating(private val model: PhotoLiveViewModel) {
    fun show() {
        model._toastMessage.value = "正在生成海报…"
    }
}
