/*
 * Shows a toast saying the poster download failed.
 */
package com.torvotra.instantprint.ui

internal class SharePosterDownloadFailed(private val model: PhotoLiveViewModel) {
    fun show() {
        model._toastMessage.value = "海报下载失败"
    }
}
