/*
 * Turns a lazy-list index into a key by applying key to the count stored there.
 */
package com.torvotra.instantprint.ui.screens

internal class BottomActionAreaKey(
    private val key: (Int) -> Any,
    private val items: List<Int>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
