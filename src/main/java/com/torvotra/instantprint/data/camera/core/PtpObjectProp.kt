package com.torvotra.instantprint.data.camera.core

import com.torvotra.instantprint.data.camera.CameraBrand
import kotlin.ranges.coerceIn

/** Object property helpers. */
object PtpObjectProp {
    /** Step used to scale Nikon's raw rating to the 0‑5 UI range. */
    private const val NIKON_RATING_STEP = 20

    /** Returns -1 for a negative (unknown) raw rating, otherwise a value in 0..5. */
    fun normalizeRating(brand: CameraBrand, raw: Int): Int {
        if (raw < 0) return -1
        return when (brand) {
            CameraBrand.NIKON -> {
                // Rounds to the nearest step: raw 50 gives (50+10)/20 = 3. Any positive raw gives
                // at least 1, and 100 or more gives 5.
                if (raw <= 0) 0 else ((raw + (NIKON_RATING_STEP / 2)) / NIKON_RATING_STEP).coerceIn(1, 5)
            }
            else -> raw.coerceIn(0, 5)
        }
    }
}
