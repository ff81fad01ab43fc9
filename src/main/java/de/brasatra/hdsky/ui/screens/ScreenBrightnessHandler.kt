/*
 * Sets the activity window's screen brightness by reassigning its layout attributes; with no
 * activity, nothing happens.
 */
package de.brasatra.hdsky.ui.screens

import android.app.Activity

internal class ScreenBrightnessHandler(
    private val activity: Activity?,
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        activity?.window?.attributes = activity?.window?.attributes?.apply {
            screenBrightness = value
        }
    }
}
