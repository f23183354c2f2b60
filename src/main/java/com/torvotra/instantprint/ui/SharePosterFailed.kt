/*
 * Shows a toast asking the user to retry poster generation later.
 */
package com.torvotra.instantprint.ui

internal class SharePosterFailed(private val model: PhotoLiveViewModel) {
    fun show() {
        model._toastMessage.value = "海报生成失败，请稍后重试"
    }
}
