/*
 * Wraps a single Float in a file-private data class.
 */
package com.torvotra.instantprint.ui.screens

private data class CGFloatCompat(val value: Float)
