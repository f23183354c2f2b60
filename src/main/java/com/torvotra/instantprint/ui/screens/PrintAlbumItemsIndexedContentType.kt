/*
 * Content-type lambda: reads items[index], so bad indexes throw, then always returns null.
 */
package com.torvotra.instantprint.ui.screens

fun PrintAlbumItemsIndexedContentType(items: List<Long>): (index: Int) -> Any? = { items[it]; null }
