/*
 * Matches the display refresh rate to the video frame rate while a player is shown, and restores
 * the window's preferred mode afterwards. The composable registers an analytics listener, so every
 * new video input format runs applyDisplayMode, and it also applies the format already loaded.
 * Disposing removes the listener and writes back the mode id captured at start. Errors from window
 * updates are caught and dropped.
 */
package de.brasatra.hdsky.ui.screens

import android.app.Activity
import android.content.Context
import android.hardware.display.DisplayManager
import android.view.Display
import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.media3.common.Format
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import kotlin.math.abs
import kotlin.math.roundToInt

@Composable
internal fun Media3FrameRateEffect(player: ExoPlayer, activity: Activity?, enabled: Boolean) {
    // A change of player, activity or enabled disposes the old effect first, so the saved mode is
    // restored before a new one is captured.
    DisposableEffect(player, activity, enabled) {
        val window = activity?.window
        // Captured once per effect; falls back to 0 when there is no window.
        val originalModeId = window?.attributes?.preferredDisplayModeId ?: 0
        val display = (activity?.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager)?.getDisplay(Display.DEFAULT_DISPLAY)
        val listener = object : AnalyticsListener {
            override fun onVideoInputFormatChanged(
                eventTime: AnalyticsListener.EventTime,
                format: Format,
                decoderReuseEvaluation: DecoderReuseEvaluation?,
            ) {
                // Keeps a failed window update from throwing out of the player callback.
                runCatching { applyDisplayMode(enabled, window, display, format) }
            }
        }
        player.addAnalyticsListener(listener)
        // The listener only fires on later format changes, so the current format is applied here.
        runCatching {
            applyDisplayMode(enabled, window, display, player.videoFormat)
        }
        onDispose {
            player.removeAnalyticsListener(listener)
            // Writes back only when the preferred id was actually changed.
            window?.takeIf { it.attributes.preferredDisplayModeId != originalModeId }?.let { changedWindow ->
                val attrs: WindowManager.LayoutParams = changedWindow.attributes
                attrs.preferredDisplayModeId = originalModeId
                runCatching { changedWindow.attributes = attrs }
            }
        }
    }
}

// Picks a mode with the current resolution whose refresh rate is a whole multiple of the video frame rate,
// preferring the one closest to the current refresh rate.
private fun applyDisplayMode(enabled: Boolean, window: Window?, display: Display?, format: Format?) {
    val frameRate = format?.frameRate ?: Format.NO_VALUE.toFloat()
    // Format.NO_VALUE is negative, so a missing frame rate fails the 10 fps check and leaves the
    // mode unchanged.
    if (!enabled || window == null || display == null || frameRate.isInfinite() || frameRate.isNaN() || frameRate < 10f) return
    val currentMode = display.mode
    val matchingMode = display.supportedModes
        .filter {
            // For 23.976 fps, a 24 Hz mode gives ratio 1.001 and is kept, while 59.94 Hz gives 2.5
            // and is rejected.
            it.physicalWidth == currentMode.physicalWidth &&
                it.physicalHeight == currentMode.physicalHeight &&
                it.refreshRate >= frameRate * .99f &&
                abs(it.refreshRate / frameRate - (it.refreshRate / frameRate).roundToInt()) < .02f
        }
        .minByOrNull { abs(it.refreshRate - currentMode.refreshRate) } ?: return
    // Skips the attribute write when the mode is already requested.
    if (window.attributes.preferredDisplayModeId != matchingMode.modeId) {
        val attrs: WindowManager.LayoutParams = window.attributes
        attrs.preferredDisplayModeId = matchingMode.modeId
        window.attributes = attrs
    }
}
