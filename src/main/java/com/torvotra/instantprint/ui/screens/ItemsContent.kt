package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.torvotra.instantprint.ui.PrintTemplateOption

/** 给 [androidx.compose.foundation.lazy.grid.LazyGridScope.items] 的 content。 */
internal class ItemsContent(
    private val items: List<PrintTemplateOption>,
    private val baseUrl: String,
    private val syncing: Boolean,
    private val pendingTemplate: MutableState<PrintTemplateOption?>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val option = items[index]
        TemplateThumbItem(
            option,
            baseUrl,
            !syncing,
            remember(option) { { if (option.appliedAs.isBlank()) pendingTemplate.value = option } },
        )
    }
}
