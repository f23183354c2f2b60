/*
 * Names the four corners of a crop rectangle, one value each.
 */
package com.torvotra.instantprint.ui.screens

internal enum class CropCorner { TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT }
