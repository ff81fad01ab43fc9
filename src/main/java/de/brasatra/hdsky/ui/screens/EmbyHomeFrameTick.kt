/*
 * A frame callback that does nothing, so withFrameNanos with it only waits one frame.
 */
package de.brasatra.hdsky.ui.screens

private object EmbyHomeFrameTick : (Long) -> Unit {
    override fun invoke(_frameTimeNanos: Long) = Unit
}
