/*
 * Holds the shared compare flag true only while a press lasts, through a pointer handler that
 * Compose runs inside its pointer input scope.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class ComparePressInputHandler(
    private val printCompareOriginal: MutableState<Boolean>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onPress = {
                printCompareOriginal.value = true
                tryAwaitRelease()
                printCompareOriginal.value = false
            }
        )
    }
}
