/*
 * Declares a top-level compile-time Boolean constant, set to true.
 */
package com.torvotra.instantprint.data.camera.core

const val COMPATIBLE_ACCEPT_ALREADY_OPEN = true
