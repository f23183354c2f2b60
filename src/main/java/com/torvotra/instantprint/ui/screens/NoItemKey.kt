/*
 * A key function that ignores its argument and always returns null.
 */
package com.torvotra.instantprint.ui.screens

object NoItemKey : (Any?) -> Nothing? {
    override fun invoke(`it`: Any?): Nothing? = null
}
