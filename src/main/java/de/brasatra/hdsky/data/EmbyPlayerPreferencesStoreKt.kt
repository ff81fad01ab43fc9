@file:JvmName("EmbyPlayerPreferencesStoreKt")

package de.brasatra.hdsky.data

// Clamps to the allowed range and rounds to the nearest step.
internal fun Int.normalizeSubtitleScale(): Int {
    val clampedValue = coerceIn(SUBTITLE_SCALE_MIN, SUBTITLE_SCALE_MAX)
    // Adding 2 before integer division rounds to the nearest step: 37 gives (7+2)/5*5 = 5, so 35;
    // 38 gives (8+2)/5*5 = 10, so 40.
    val stepOffset =
        ((clampedValue - SUBTITLE_SCALE_MIN + 2) / SUBTITLE_SCALE_STEP) * SUBTITLE_SCALE_STEP
    return (SUBTITLE_SCALE_MIN + stepOffset).coerceIn(
        SUBTITLE_SCALE_MIN,
        SUBTITLE_SCALE_MAX
    )
}

// Values in the old 70..160 range are scaled down onto the current range.
internal fun migrateLegacySubtitleScale(savedValue: Int): Int =
    if (savedValue in 70..160) {
        (savedValue * 0.28f).toInt().normalizeSubtitleScale()
    } else {
        savedValue.normalizeSubtitleScale()
    }

internal const val SUBTITLE_SCALE_MIN = 30

internal const val SUBTITLE_SCALE_MAX = 75

internal const val SUBTITLE_SCALE_STEP = 5

/**
 * Steps of 5 from 30 to 75 give 10 values, 8 of them between the two ends.
 */
internal const val SUBTITLE_SCALE_SLIDER_STEPS = 8
