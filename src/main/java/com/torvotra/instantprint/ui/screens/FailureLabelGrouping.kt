/*
 * Lets standard Grouping operations such as eachCount bucket items by failureGroupLabel of their
 * failureKind. Each operation iterates the source again from its start.
 */
package com.torvotra.instantprint.ui.screens

import com.torvotra.instantprint.ui.PhotoLiveItem
import kotlin.collections.Grouping

//自定义Grouping<PhotoLiveItem, Any>，对应 failureGroupLabel(it.failureKind) 分组键
class FailureLabelGrouping(
    private val source: Iterable<PhotoLiveItem>
) : Grouping<PhotoLiveItem, Any> {
    override fun sourceIterator(): Iterator<PhotoLiveItem> = source.iterator()
    /**
     * Items whose different failure kinds map to an equal label end up in the same group.
     */
    override fun keyOf(element: PhotoLiveItem): Any = failureGroupLabel(element.failureKind)
}
