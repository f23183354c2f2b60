package com.torvotra.instantprint.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.torvotra.instantprint.data.model.CameraPhoto

/** Group rows are homogeneous; every thumbnail uses the default null content type. */
@Composable
internal fun importGroupRowContentTypeProvider(visibleItems: List<CameraPhoto>): (Int) -> Any? =
    remember(visibleItems) {
        { index ->
            visibleItems[index]
            // The index lookup still throws for an out-of-range index; valid slots always return
            // null.
            null
        }
    }
