package com.torvotra.instantprint.ui.screens

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The automatic colour rules (white balance, exposure, contrast, saturation) of the lightbox editor, and its filter. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AutoColorEngineTest {

    private fun solid(r: Int, g: Int, b: Int): Bitmap =
        Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(r, g, b)) }

    @Test
    fun neutralMidGreyIsLeftAlone() {
        val p = AutoColorEngine.analyze(solid(120, 120, 120))
        assertEquals(listOf(1f, 1f, 1f), p.wbGain.toList())
        assertEquals(0f, p.exposureEv)
        assertEquals(1f, p.contrast)
        assertEquals(1f, p.saturation)
        assertFalse(p.hasFace)
    }

    @Test
    fun colourCastIsCorrectedWithinTheGainLimit() {
        val p = AutoColorEngine.analyze(solid(90, 120, 170))
        assertTrue("red up: ${p.wbGain.toList()}", p.wbGain[0] > 1f)
        assertTrue("blue down: ${p.wbGain.toList()}", p.wbGain[2] < 1f)
        p.wbGain.forEach { assertTrue("gain $it within 0.88..1.12", it in 0.88f..1.12f) }
        // Mean saturation 80/255 is above the 0.30 target, so no boost.
        assertEquals(1f, p.saturation)
    }

    @Test
    fun darkDullImageIsBrightenedAndSaturatedUpToTheCaps() {
        val p = AutoColorEngine.analyze(solid(30, 26, 24))
        assertEquals(0.35f, p.exposureEv, 0.0001f)
        assertTrue(p.saturation > 1f && p.saturation <= 1.35f)
        // The TORVOTRA style brightens towards its luma target within its own cap.
        val t = AutoColorEngine.torvotraStyle(solid(30, 26, 24))
        assertEquals(0.45f, t.exposureEv, 0.0001f)
        assertEquals(1f, t.wbGain[1])
    }

    @Test
    fun overexposedImageIsDarkenedDownToTheCap() {
        assertEquals(-0.35f, AutoColorEngine.analyze(solid(250, 250, 250)).exposureEv, 0.0001f)
    }

    @Test
    fun torvotraFilterKeepsItsChannelGainsUnderItsSaturation() {
        val m = LightboxFilter.TORVOTRA.colorMatrix().array
        val (r, g, b) = (0..2).map { row -> (0..2).sumOf { m[row * 5 + it] * 128.0 } + m[row * 5 + 4] }
        // a neutral grey comes out warm: red lifted most, blue least
        assertTrue("$r $g $b", r > g && g > b)
    }
}
