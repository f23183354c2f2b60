package com.torvotra.instantprint.ui.screens

import android.view.Window
import android.view.WindowManager

/**
 * Does nothing for a null window; the body never actually suspends.
 */
internal suspend fun relayoutDialogWindow(dialogWindow: Window?) {
    // Stretch the dialog window to fill the screen.
    dialogWindow?.setLayout(
        WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.MATCH_PARENT,
    )
}
