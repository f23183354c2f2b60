package com.torvotra.instantprint.ui.screens

/** Default per-item mapper for grid items that yields null. */
object GridItemsNullKey : (Any?) -> Void? {
    /**
     * Returns null for any item, including null, and never throws.
     */
    override fun invoke(o: Any?): Void? = null
}
