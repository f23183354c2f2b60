package com.torvotra.instantprint.ui.screens

private class TimeBucketItemContentType(
    private val items: List<Long>
) : (Int) -> Any? {
    /**
     * Reading items[index] still throws for an index beyond the list.
     */
    override fun invoke(index: Int): Any? {
        // Item is only read; every entry has a null content type
        items[index]
        return null
    }
}
