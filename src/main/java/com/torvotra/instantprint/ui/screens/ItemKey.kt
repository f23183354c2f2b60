/*
 * Passes an index and the element at that index to key, and returns key's result.
 */
package com.torvotra.instantprint.ui.screens

private class ItemKey(private val key: (Int, Any?) -> Any, private val items: List<Any?>) : Function1<Int, Any> {
    override fun invoke(p1: Int): Any {
        return key(p1, items[p1])
    }
}
