package com.torvotra.instantprint.ui

data class PcPrinterInfo(
    val selected: List<String> = emptyList(),
    val fallback: List<String> = emptyList(),
    val pending: Boolean = false,
    val defaultPrinter: String = "",
) {
    /**
     * A non-empty selection replaces the fallback entirely; the two are never merged.
     */
    val effective: List<String>
        get() = if (selected.isNotEmpty()) selected else fallback

    val none: Boolean
        get() = effective.isEmpty()

    // Drops the " Series" suffix; keeps the full name if nothing would remain
    val displayNames: List<String>
        get() = effective.map {
            // Text after " Series" is dropped too, so "A Series B" gives "A".
            val compact = it.substringBefore(" Series").trim()
            if (compact.isNotBlank()) compact else it
        }
}
