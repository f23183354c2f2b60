/*
 * Reads eight tone slider states and passes their current values, in a fixed order, with the base
 * image to applyToneToBitmap.
 */
package com.torvotra.instantprint.ui.screens

import android.graphics.Bitmap
import androidx.compose.runtime.MutableFloatState

/**
 * Values are read once when this is called, so later slider changes need another call.
 */
private suspend fun toneEditedBitmap(
    base: Bitmap,
    printExposure: MutableFloatState,
    printContrast: MutableFloatState,
    printTemperature: MutableFloatState,
    printHighlights: MutableFloatState,
    printLights: MutableFloatState,
    printShadows: MutableFloatState,
    printWhites: MutableFloatState,
    printBlacks: MutableFloatState,
): Bitmap? = applyToneToBitmap(
    base,
    printExposure.floatValue,
    printContrast.floatValue,
    printTemperature.floatValue,
    printHighlights.floatValue,
    printLights.floatValue,
    printShadows.floatValue,
    printWhites.floatValue,
    printBlacks.floatValue,
)
