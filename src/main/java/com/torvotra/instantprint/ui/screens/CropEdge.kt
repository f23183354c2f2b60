/*
 * Names the four sides of a crop rectangle, one value each.
 */
package com.torvotra.instantprint.ui.screens

internal enum class CropEdge { TOP, BOTTOM, LEFT, RIGHT }
