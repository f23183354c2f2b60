/*
 * Immutable value holding two integers, base and added, compared by content.
 */
package com.torvotra.instantprint.ui

data class LocalReprintStat(val base: Int, val added: Int)
