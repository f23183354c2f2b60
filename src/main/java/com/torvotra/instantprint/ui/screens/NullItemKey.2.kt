package com.torvotra.instantprint.ui.screens

// Default lazy-list item key: no key for any item.
val NullItemKey: (Any?) -> Nothing? = { null }
