/*
 * Starts incoming content one full width to the right, off screen.
 */
package de.brasatra.hdsky.ui.screens

internal object SlideInOffset : (Int) -> Int {
    override fun invoke(fullWidth: Int): Int = fullWidth
}
