package com.torvotra.instantprint.ui.screens

/**
 * Index-based key function that returns null for every index.
 */
internal object NullItemKey : (Int) -> Any? {
    override fun invoke(item: Int): Any? = null
}
