/*
 * Lists the two print entry modes, LAN and CLOUD.
 */
package com.torvotra.instantprint.ui.screens

enum class PrintEntryMode {
    LAN, CLOUD
}
