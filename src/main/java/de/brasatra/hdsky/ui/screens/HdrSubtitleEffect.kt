/*
 * Derives a subtitle brightness gain for HDR video and puts the window into HDR color mode while
 * that gain exceeds 1. An analytics listener tracks whether the current video format uses an HDR
 * transfer, and that flag, display support and the preferences together feed hdrSubtitleGain.
 */
package de.brasatra.hdsky.ui.screens

import android.content.pm.ActivityInfo
import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import de.brasatra.hdsky.model.EmbyPlayerPreferences

/**
 * Gain is 1 unless both supported and hdr hold; automatic mode fixes it at 1.5, a manual 5 is
 * clamped to 3, and NaN or infinity falls back to 1.
 */
fun hdrSubtitleGain(supported: Boolean, hdr: Boolean, automatic: Boolean, manual: Float): Float = when {
    !supported || !hdr -> 1f
    automatic -> 1.5f
    !manual.isFinite() -> 1f
    else -> manual.coerceIn(1f, 3f)
}

@Composable
@Suppress("DEPRECATION")
fun rememberHdrSubtitleGain(
    player: ExoPlayer,
    preferences: EmbyPlayerPreferences,
    returnForeground: Boolean,
): Float {
    // PQ (ST 2084) and HLG transfers count as HDR content
    fun isHdr(format: Format?): Boolean {
        val transfer = format?.colorInfo?.colorTransfer
        return transfer == C.COLOR_TRANSFER_ST2084 || transfer == C.COLOR_TRANSFER_HLG
    }

    val context = LocalContext.current
    val activity = context.findActivity()
    val window = activity?.window
    // Seeded from the player's current format, so the first composition is right before any
    // format-change event arrives.
    val hdrState = remember(player) { mutableStateOf(isHdr(player.videoFormat)) }
    DisposableEffect(player) {
        val listener = object : AnalyticsListener {
            override fun onVideoInputFormatChanged(
                eventTime: AnalyticsListener.EventTime,
                format: Format,
                decoderReuseEvaluation: DecoderReuseEvaluation?,
            ) {
                hdrState.value = isHdr(format)
            }
        }
        player.addAnalyticsListener(listener)
        onDispose { player.removeAnalyticsListener(listener) }
    }
    // HDR counts as supported only on API 34 or later, on an HDR screen, with a window, and while
    // returnForeground is true.
    val hdrDisplay = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
        context.resources.configuration.isScreenHdr && window != null && returnForeground
    val gain = hdrSubtitleGain(
        supported = hdrDisplay,
        hdr = hdrState.value,
        automatic = preferences.hdrSubtitleAutomatic,
        manual = preferences.hdrSubtitleGain,
    )
    // Keyed on gain > 1f rather than on gain itself, so a change from 1.5 to 2 keeps the HDR mode
    // without re-running the effect.
    DisposableEffect(window, gain > 1f) {
        val originalMode = window?.colorMode
        if (gain > 1f) window?.colorMode = ActivityInfo.COLOR_MODE_HDR
        onDispose {
            // Restores the earlier mode only if the window is still in HDR mode, so a mode set
            // elsewhere meanwhile is left untouched.
            if (gain > 1f && originalMode != null && window?.colorMode == ActivityInfo.COLOR_MODE_HDR) {
                window.colorMode = originalMode
            }
        }
    }
    return gain
}
