/*
 * Switches the host activity into a landscape, edge-to-edge, immersive fullscreen mode and
 * restores it when the composable leaves composition, and can keep the screen on meanwhile. Each
 * effect saves the window state it is about to change and puts it back in onDispose, and it reruns
 * when its keys change. setImmersive hides or shows the system bars, and findActivity unwraps a
 * Context to reach its Activity. Timing values are top-level constants in milliseconds, plus one
 * count in seconds.
 */
package de.brasatra.hdsky.ui.screens

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ActivityInfo
import android.os.Build
import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

internal const val SEEK_STEP_MS = 15_000L

internal const val STATS_REFRESH_INTERVAL_MS = 2_000L

internal const val PLAYER_POLL_INTERVAL_MS = 1_000L

internal const val LOCAL_PROGRESS_INTERVAL_MS = 5_000L

internal const val BUFFERING_UI_INTERVAL_MS = 500L

internal const val TRANSIENT_RECOVERY_GRACE_MS = 1_200L

internal const val MEDIA_SESSION_UPDATE_INTERVAL_MS = 5_000L

internal const val AUTO_NEXT_SECONDS = 5

internal const val TRACK_REFRESH_INTERVAL_MS = 5_000L

@Composable
internal fun EmbyPlayerFullscreenEffect(activity: Activity?) {
    DisposableEffect(activity) {
        val window = activity?.window
        // Captured before any change so onDispose can restore it; a null activity records
        // UNSPECIFIED.
        val previousOrientation = activity?.requestedOrientation
            ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        // Cutout mode exists only from API 28, so older devices keep null and the restore is
        // skipped.
        val previousCutoutMode =
            if (window != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                window.attributes.layoutInDisplayCutoutMode
            } else {
                null
            }
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        if (window != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val attrs = window.attributes
            // API 30 and up uses ALWAYS, while API 28 and 29 use SHORT_EDGES.
            attrs.layoutInDisplayCutoutMode =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                } else {
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                }
            // Assigning the edited attributes back is what applies them to the window.
            window.attributes = attrs
        }
        activity?.let { setImmersive(it, true) }

        onDispose {
            if (window != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                previousCutoutMode != null
            ) {
                val attrs = window.attributes
                attrs.layoutInDisplayCutoutMode = previousCutoutMode
                window.attributes = attrs
            }
            // An unspecified previous orientation falls back to portrait.
            activity?.requestedOrientation =
                if (previousOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                } else {
                    previousOrientation
                }
            activity?.let { setImmersive(it, false) }
        }
    }
}

@Composable
internal fun EmbyPlayerWindowEffects(
    activity: Activity?,
    keepScreenOn: Boolean
) {
    DisposableEffect(activity, keepScreenOn) {
        val window = activity?.window
        if (window != null && keepScreenOn) {
            // Remembers whether the flag was already set, so dispose clears only a flag this
            // effect added.
            val wasKeepingScreenOn = (window.attributes.flags and
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            onDispose {
                if (!wasKeepingScreenOn) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
            }
        } else {
            // DisposableEffect must return a dispose block even when nothing was changed.
            onDispose { }
        }
    }
}

internal fun setImmersive(activity: Activity, enabled: Boolean) {
    // With enabled true, content draws behind the system bars; false restores inset fitting.
    WindowCompat.setDecorFitsSystemWindows(activity.window, !enabled)
    val controller = WindowInsetsControllerCompat(activity.window, activity.window.decorView)
    val bars = WindowInsetsCompat.Type.systemBars()
    if (enabled) {
        controller.hide(bars)
    } else {
        controller.show(bars)
    }
    // Hidden bars reappear briefly after a swipe and then hide again.
    controller.systemBarsBehavior =
        WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
}

internal fun Context.findActivity(): Activity? {
    var current = this
    // Follows baseContext links until an Activity is found, and returns null once the chain
    // reaches a context that is not a ContextWrapper.
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}
