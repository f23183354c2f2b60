/*
 * Signals a session still reported open after a close-and-reopen retry.
 */
package com.torvotra.instantprint.data.camera.core

class SonySessionAlreadyOpenedException(message: String) : Exception(message)
