/*
 * Click callback that makes its key the active group in the shared state.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.runtime.MutableState

private class ActiveGroupSelector(
    private val key: String,
    private val activeGroup: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        activeGroup.value = key
    }
}
