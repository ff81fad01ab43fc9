/*
 * Reads the activity window's brightness as a function, falling back to 0.5 when there is no
 * activity or window.
 */
package de.brasatra.hdsky.ui.screens

import android.app.Activity

internal class ScreenBrightnessProvider(
    private val activity: Activity?,
) : () -> Float {
    override fun invoke(): Float =
        activity
            ?.window
            ?.attributes
            ?.screenBrightness
            ?.takeIf { it >= 0f }
            ?: 0.5f
}
