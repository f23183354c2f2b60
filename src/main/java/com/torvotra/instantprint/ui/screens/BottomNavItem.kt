/*
 * Defines the fixed bottom navigation destinations, each pairing a route string with a display
 * title and a drawable icon.
 */
package com.torvotra.instantprint.ui.screens

import com.torvotra.instantprint.R

sealed class BottomNavItem(val route: String, val title: String, val iconRes: Int) {
    object Gallery : BottomNavItem("gallery", "作品集", R.drawable.ic_nav_gallery)
    object Print : BottomNavItem("print", "打印", R.drawable.ic_nav_print)
    object PhotoLive : BottomNavItem("photo_live", "照片直播", R.drawable.ic_nav_photo_live)
}
