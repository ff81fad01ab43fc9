/*
 * Works out where a prize wheel stops. Each prize gets an equal slice of the circle. Slice centres
 * start at -90 degrees. The target rotation adds whole turns and then the shortest forward offset,
 * so the chosen slice lands in the same place whatever angle the wheel started from.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.LuckySpinResult
import de.brasatra.hdsky.model.LuckyStop

internal const val LUCKY_WHEEL_SETTLE_DURATION_MS = 2450

internal const val LUCKY_WHEEL_FULL_TURNS = 5

internal const val LUCKY_WHEEL_WAITING_SPEED_DEGREES_PER_SECOND = 540f

/**
 * A prize count of zero or less is treated as 1, so the step is never a division by zero.
 */
internal fun luckyWheelSegmentStep(prizeCount: Int): Float = 360f / prizeCount.coerceAtLeast(1)

internal fun luckyWheelSegmentCenterAngle(index: Int, prizeCount: Int): Float =
    -90f + index * luckyWheelSegmentStep(prizeCount)

internal fun LuckySpinResult.wheelStop(): LuckyStop? =
    if (animationMode.equals("batch", ignoreCase = true)) {
        featured ?: stops.lastOrNull()
    } else {
        stops.lastOrNull() ?: featured
    }

internal fun luckyWheelTargetRotation(
    currentRotation: Float,
    targetIndex: Int,
    prizeCount: Int,
    fullTurns: Int = LUCKY_WHEEL_FULL_TURNS,
): Float {
    // An empty wheel or an out-of-range index leaves the rotation unchanged. A non-finite current
    // angle is treated as 0.
    if (prizeCount <= 0 || targetIndex !in 0 until prizeCount) return currentRotation
    val current = currentRotation.takeIf(Float::isFinite) ?: 0f
    val targetOffset = normalizeDegrees(-targetIndex * luckyWheelSegmentStep(prizeCount))
    val extraTurns = fullTurns.coerceAtLeast(1) * 360f
    // For example, with current 100, index 1 and 4 prizes: the offset is normalize(-90)=270, the
    // extra turns are 1800, and 270-100 adds 170, giving 2070 (270 mod 360).
    return current + extraTurns + normalizeDegrees(targetOffset - normalizeDegrees(current))
}

/**
 * Maps any finite angle into [0, 360). Adding 360 before the second modulo handles negative
 * remainders.
 */
internal fun normalizeDegrees(value: Float): Float = (value % 360f + 360f) % 360f
