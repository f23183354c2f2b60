package com.torvotra.instantprint.ui.screens

// Default content type for the print count items: always null.
internal class BottomActionAreaDefaultKey : Function1<Int, Any?> {
    /**
     * The index is ignored, so every print count item shares one content type.
     */
    override fun invoke(index: Int): Any? = null
}
