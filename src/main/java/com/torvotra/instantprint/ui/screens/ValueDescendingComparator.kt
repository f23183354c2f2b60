/*
 * Orders map entries by their Int value, largest first. Entries with equal values compare as 0, so
 * a stable sort keeps their input order.
 */
package com.torvotra.instantprint.ui.screens

//自定义Comparator<MutableMap.MutableEntry<*, Int>>，对应 sortedByDescending { it.value }
class ValueDescendingComparator : Comparator<MutableMap.MutableEntry<*, Int>> {
    /**
     * Swapping the operands gives descending order. For values 3 and 7, compare(entry3, entry7) is
     * 7.compareTo(3), which is positive, so the entry with 7 sorts first.
     */
    override fun compare(
        a: MutableMap.MutableEntry<*, Int>,
        b: MutableMap.MutableEntry<*, Int>
    ): Int = b.value.compareTo(a.value)
}
