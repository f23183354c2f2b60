package com.torvotra.instantprint.ui.screens

/**
 * Always returns null, so no item gets a key.
 */
private object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
