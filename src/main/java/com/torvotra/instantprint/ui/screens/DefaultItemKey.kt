package com.torvotra.instantprint.ui.screens

private object DefaultItemKey : (Any) -> Nothing? {
    /**
     * Every item gets a null key, whatever its value.
     */
    override fun invoke(it: Any): Nothing? = null
}
