/*
 * A key function that ignores its argument and always returns null.
 */
package com.torvotra.instantprint.ui.screens

val PoolItemDefaultKey: (Any?) -> Any? = { null }
