/*
 * Runs on each content change, delivered through the given handler, and calls queryAndAddNewPhotos
 * with the stored context, view model and 5000L.
 */
package com.torvotra.instantprint.ui.screens

import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import com.torvotra.instantprint.ui.PhotoLiveViewModel

class CameraContentObserver(
    private val context: Context,
    private val viewModel: PhotoLiveViewModel,
    handler: Handler
) : ContentObserver(handler) {

    override fun onChange(selfChange: Boolean) {
        queryAndAddNewPhotos(context, viewModel, 5000L)
    }
}
