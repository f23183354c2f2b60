/*
 * Names the lightbox edit modes: NONE alongside FILTER, BRIGHTNESS and COLOR.
 */
package com.torvotra.instantprint.ui.screens

enum class LightboxEditMode {
    NONE,
    FILTER,
    BRIGHTNESS,
    COLOR,
}
