/*
 * Draws one print count entry of a lazy row as a 48 dp wide button. The button is marked selected
 * when its count equals printCount, and a tap passes that count to onPrintCountChange.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class BottomActionAreaItem(
    private val items: List<Int>,
    private val printCount: Int,
    private val onPrintCountChange: (Int) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        item: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, since it is turned into the count value before anything
        // else uses it.
        val count = items[index]
        PrintCountButton(
            count = count,
            selected = printCount == count,
            onClick = { onPrintCountChange(count) },
            modifier = Modifier.width(48.dp),
        )
    }
}
