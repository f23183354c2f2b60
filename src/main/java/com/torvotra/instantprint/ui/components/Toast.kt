package com.torvotra.instantprint.ui.components

import android.content.Context

/**
 * Custom toast that feeds [TorvotraToast] instead of the platform toast.
 *
 * Mirrors the `makeText`, `LENGTH_SHORT`, `LENGTH_LONG` and `show` subset of
 * the [android.widget.Toast] API.
 *
 * The handle holds the formatted text, not the original [Context] or
 * [CharSequence].
 */
object Toast {
    const val LENGTH_SHORT: Int = 0
    const val LENGTH_LONG: Int = 1

    fun makeText(context: Context, text: CharSequence, duration: Int): Handle =
        Handle(text = text.toString(), duration = duration)

    fun makeText(context: Context, resId: Int, duration: Int): Handle =
        Handle(text = context.getString(resId), duration = duration)

    class Handle(
        private val text: String,
        private val duration: Int,
    ) {
        fun show() {
            // Any duration other than LENGTH_LONG, including unknown values, gets 2200 ms.
            val durationMs = if (duration == LENGTH_LONG) 3500L else 2200L
            TorvotraToast.show(text = text, durationMs = durationMs)
        }
    }
}
