/*
 * Ignores the frame time, so withFrameNanos with it just awaits one frame.
 */
package de.brasatra.hdsky.ui.screens

internal object NoOpFrameCallback : (Long) -> Unit {
    override fun invoke(_frameTimeNanos: Long) = Unit
}
