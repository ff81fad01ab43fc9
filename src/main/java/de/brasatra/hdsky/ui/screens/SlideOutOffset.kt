/*
 * Moves outgoing content one full width to the left, off screen.
 */
package de.brasatra.hdsky.ui.screens

internal object SlideOutOffset : (Int) -> Int {
    override fun invoke(fullWidth: Int): Int = -fullWidth
}
