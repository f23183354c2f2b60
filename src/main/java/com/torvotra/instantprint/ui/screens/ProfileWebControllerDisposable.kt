/*
 * Registers a dispose callback that destroys the given profile web controller when the effect
 * leaves composition.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

/**
 * 销毁时释放 ProfileWebController
 */
private fun DisposableEffectScope.releaseProfileWebControllerOnDispose(
    profileWebController: ProfileWebController?
): DisposableEffectResult {
    return onDispose {
        // When no controller was passed, disposal does nothing.
        profileWebController?.destroy()
    }
}
