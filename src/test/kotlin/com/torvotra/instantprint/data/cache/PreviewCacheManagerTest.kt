/*
 * Checks the preview cache's eviction by first load, its one-index-per-file-name rule, the preload
 * suggestion and the index shift after a removal.
 */
package com.torvotra.instantprint.data.cache

import com.torvotra.instantprint.data.model.PrintPreview
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreviewCacheManagerTest {

    private fun preview(index: Int, name: String = "IMG_$index.JPG") = PrintPreview(fileName = name, index = index)

    @Test
    fun earliestLoadedIsEvictedAndAFileKeepsOneIndex() {
        val cache = PreviewCacheManager(maxCacheSize = 3)
        cache.put(0, preview(0))
        cache.put(1, preview(1))
        cache.put(2, preview(2))
        cache.put(0, preview(0))          // reloading keeps its old place in the load order
        cache.put(3, preview(3))
        // With capacity 3, adding index 3 evicts 0, the earliest loaded, even though it was put
        // again later.
        assertEquals(setOf(1, 2, 3), cache.getCachedIndices())

        cache.put(5, preview(5, name = "IMG_2.JPG"))   // the same file moved to another index
        assertNull(cache.get(2))
        assertEquals(5, cache.getByName("IMG_2.JPG")!!.index)
        // After index 2 moved to 5 the cached set is 1, 3 and 5, so of six indices the uncached 0,
        // 2 and 4 are returned.
        assertEquals(listOf(0, 2, 4), cache.getNextPreloadIndices(total = 6))
    }

    @Test
    fun removingAPrintedPhotoShiftsTheLaterIndicesDown() {
        val cache = PreviewCacheManager()
        (0..3).forEach { cache.put(it, preview(it)) }
        // Removing 1 drops it and renumbers 2 and 3 to 1 and 2, in the entries and in the load
        // order alike.
        cache.removeAndShift(1)
        assertEquals(setOf(0, 1, 2), cache.getCachedIndices())
        assertEquals("IMG_2.JPG", cache.get(1)!!.fileName)
        assertEquals(1, cache.get(1)!!.index)
        assertEquals(listOf(0, 1, 2), cache.getLoadOrder())
    }
}
