/*
 * Puts back a window's saved dim amount and background when a Compose disposable effect ends.
 */
package com.torvotra.instantprint.ui.screens

import android.graphics.drawable.Drawable
import android.view.Window

import androidx.compose.runtime.DisposableEffectResult

private class WindowRestoreEffect(
    private val oldDim: Float?,
    private val window: Window?,
    private val oldBg: Drawable?,
) : DisposableEffectResult {
    override fun dispose() {
        // A null oldDim leaves the current dim amount unchanged.
        oldDim?.let { window?.setDimAmount(it) }
        window?.setBackgroundDrawable(oldBg)
    }
}
