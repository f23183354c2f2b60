package com.torvotra.instantprint.ui.screens

import com.torvotra.instantprint.data.model.CameraPhoto
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Time grouping of imported photos on the print tab: one-minute buckets, newest first, untimed last. */
@RunWith(RobolectricTestRunner::class)
class PrintImportGroupingTest {

    @Test
    fun photosGroupByMinuteNewestFirstWithUntimedLast() {
        val file = File.createTempFile("shot", ".jpg").apply { setLastModified(3_600_000L) }
        val photos = listOf(
            CameraPhoto(id = "a", dateTaken = 125_000L),
            CameraPhoto(id = "b", dateTaken = 61_000L),
            CameraPhoto(id = "c", dateTaken = 150_000L),
            // No taken time: the file's mtime stands in for it.
            CameraPhoto(id = "d", originalPath = file.path),
            // No time and no file: the untimed group.
            CameraPhoto(id = "e", originalPath = "/missing/file.jpg"),
        )
        val groups = groupPrintPhotosByMinute(photos)
        assertEquals(listOf(3_600_000L, 120_000L, 60_000L, 0L), groups.map { it.bucketStart })
        assertEquals(listOf("d"), groups[0].photos.map { it.id })
        assertEquals(listOf("c", "a"), groups[1].photos.map { it.id })
        assertEquals(listOf("e"), groups[3].photos.map { it.id })
        assertEquals("未知时间", groups[3].label)
        assertEquals(emptyList<PrintImportGroup>(), groupPrintPhotosByMinute(emptyList()))
    }
}
