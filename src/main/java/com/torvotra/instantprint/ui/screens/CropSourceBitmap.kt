/*
 * Forwards the context and both image URIs to decodeCropSource and returns its nullable bitmap.
 */
package com.torvotra.instantprint.ui.screens

import android.content.Context
import android.graphics.Bitmap

internal suspend fun cropSourceBitmap(
    context: Context,
    imageUri: String,
    fallbackImageUri: String,
): Bitmap? =
    decodeCropSource(context, imageUri, fallbackImageUri)
