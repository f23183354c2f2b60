/*
 * Looks up items[index] and returns contentType applied to that item.
 */
package com.torvotra.instantprint.ui.screens

class PoolItemContentTypeProvider(val contentType: (Any?) -> Any?, val items: List<Any?>) : (Any?) -> Any? {
    /**
     * The argument must be a Number, or the cast throws ClassCastException.
     */
    override fun invoke(p1: Any?): Any? = invoke((p1 as Number).toInt())

    fun invoke(index: Int): Any? {
        return this.contentType(this.items[index])
    }
}
