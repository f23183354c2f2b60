/*
 * Calls the crop page's top-level geometry functions directly with plain RectF and Compose Size
 * values, so each rule can be checked by its numbers. It covers fitting the bitmap into the
 * canvas, the starting frame, the mapping from frame to a normalized crop, and moves and corner
 * drags kept inside the image. It also runs the reset action, which writes back into the page's
 * mutable states.
 */
package com.torvotra.instantprint.ui.screens

import android.graphics.Bitmap
import android.graphics.RectF
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The crop frame rules of the lightbox crop page. */
@RunWith(RobolectricTestRunner::class)
class CropFrameMathTest {

    private fun assertRect(expected: RectF, actual: RectF) {
        assertEquals("left", expected.left, actual.left, 0.01f)
        assertEquals("top", expected.top, actual.top, 0.01f)
        assertEquals("right", expected.right, actual.right, 0.01f)
        assertEquals("bottom", expected.bottom, actual.bottom, 0.01f)
    }

    @Test
    fun imageIsFittedAndCentredAndFrameStartsAsLargestCentredRatio() {
        val bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)
        // Scale is the smaller of 100/400 and 80/200, so 0.25: the image shows as 100×50, centred
        // with (80−50)/2 = 15 above it.
        val image = displayedImageRect(Size(100f, 80f), bitmap)
        assertRect(RectF(0f, 15f, 100f, 65f), image)
        assertTrue(displayedImageRect(Size(0f, 80f), bitmap).isEmpty)

        // A 1:1 frame in a 100×50 image is 50×50, centred at left (100−50)/2 = 25.
        assertRect(RectF(25f, 15f, 75f, 65f), maxCenteredFrame(image, 1f))
        assertRect(image, maxCenteredFrame(image, null))
    }

    @Test
    fun frameMapsToNormalizedCropAndFullFrameMeansNoCrop() {
        val image = RectF(0f, 15f, 100f, 65f)
        assertTrue(isFullCrop(normalizedCropRect(RectF(image), image)))
        val half = normalizedCropRect(RectF(0f, 15f, 50f, 65f), image)
        // The frame's x range 0..50 over the image width 100 gives 0..0.5, and its full height
        // 15..65 gives 0..1.
        assertRect(RectF(0f, 0f, 0.5f, 1f), half)
        assertFalse(isFullCrop(half))
        // A frame reaching outside the image is clamped to 0..1; an empty frame counts as no crop.
        assertRect(RectF(0.5f, 0f, 1f, 1f), normalizedCropRect(RectF(50f, 0f, 150f, 90f), image))
        assertTrue(isFullCrop(normalizedCropRect(RectF(), image)))
    }

    @Test
    fun movingAndResizingKeepTheFrameInsideTheImage() {
        val image = RectF(0f, 0f, 100f, 100f)
        // A shift by 80 would put the frame at 80..130, so it is pushed back until it touches the
        // right and bottom edges.
        assertRect(RectF(50f, 50f, 100f, 100f), moveFrame(RectF(0f, 0f, 50f, 50f), Offset(80f, 80f), image))

        // Free resize stops at the minimum size and at the image edge.
        val shrunk = resizeFrame(RectF(0f, 0f, 100f, 100f), CropCorner.TOP_LEFT, Offset(95f, 95f), image, null, 20f)
        // Dragging the top-left corner by 95 would leave a 5×5 frame, so it stops at the 20
        // minimum from the fixed bottom-right corner.
        assertRect(RectF(80f, 80f, 100f, 100f), shrunk)
        val grown = resizeFrame(RectF(20f, 20f, 60f, 60f), CropCorner.BOTTOM_RIGHT, Offset(100f, 10f), image, null, 20f)
        // The drag would take right to 160, so it is clamped to the image edge at 100, while
        // bottom moves freely to 60+10 = 70.
        assertRect(RectF(20f, 20f, 100f, 70f), grown)

        // A locked ratio survives a corner drag.
        val locked = resizeFrame(RectF(20f, 20f, 60f, 60f), CropCorner.BOTTOM_RIGHT, Offset(30f, 5f), image, 1f, 20f)
        assertEquals(1f, locked.width() / locked.height(), 0.01f)
        assertTrue(image.contains(locked))
    }

    @Test
    fun resetRestoresTheWholeImageAndClearsTheTransform() {
        val image = RectF(0f, 15f, 100f, 65f)
        val frame = mutableStateOf(RectF(10f, 20f, 30f, 40f))
        val ratio = mutableStateOf(CropRatio.entries.last())
        val rotation = mutableStateOf(3)
        val mirrorH = mutableStateOf(true)
        val mirrorV = mutableStateOf(true)
        val angle = mutableStateOf(12f)
        // The action object is built with all the states and then invoked, writing the reset
        // values into each of them.
        ResetAllAction(image, frame, ratio, rotation, mirrorH, mirrorV, angle)()
        assertRect(image, frame.value)
        assertEquals(CropRatio.FREE, ratio.value)
        assertEquals(0, rotation.value)
        assertFalse(mirrorH.value || mirrorV.value)
        assertEquals(0f, angle.value)
    }
}
