package com.torvotra.instantprint.ui.screens

import com.torvotra.instantprint.R

// Illustrations for the LAN and cloud print modes.
enum class PrintModeArtPose(val res: Int) {
    /**
     * Each constant carries the drawable resource id drawn for that mode.
     */
    LAN(R.drawable.print_mode_lan),
    CLOUD(R.drawable.print_mode_cloud),
}
