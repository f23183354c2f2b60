/*
 * Converts a Number argument to Int and returns key applied to items[index].
 */
package com.torvotra.instantprint.ui.screens

class PoolItemKeyProvider(val key: (Any?) -> Any?, val items: List<Any?>) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = invoke((p1 as Number).toInt())

    fun invoke(index: Int): Any? = this.key(this.items[index])
}
