/*
 * An item-key function that returns null for every item it is given.
 */
package com.torvotra.instantprint.ui.screens

object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
