package com.torvotra.instantprint.ui.screens

internal class ItemKeyAt(private val key: (Any) -> Any?, private val items: List<Int>) : (Int) -> Any? {
    /**
     * The index must lie within items; the key comes from the handle stored there.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
