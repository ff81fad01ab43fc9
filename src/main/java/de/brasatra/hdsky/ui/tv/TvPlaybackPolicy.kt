/*
 * Moves 10 s per seek, or 60 s once held over 2000 ms, and clamps the result to 0..duration.
 */
package de.brasatra.hdsky.ui.tv

fun tvSeekTarget(position: Long, duration: Long, direction: Int, heldMs: Long): Long {
    if (duration <= 0) return position.coerceAtLeast(0)
    val step = if (heldMs > 2000) 60_000L else 10_000L
    return (position + direction * step).coerceIn(0L, duration)
}
