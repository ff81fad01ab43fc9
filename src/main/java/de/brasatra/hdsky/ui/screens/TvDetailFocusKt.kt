/*
 * Shares a TvDetailFocus through the composition, which is null when none is provided, and sends
 * down-arrow presses to a given action.
 */
@file:JvmName("TvDetailFocusKt")

package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type

internal val LocalDetailFocus: ProvidableCompositionLocal<TvDetailFocus?> = staticCompositionLocalOf<TvDetailFocus?> { null }

// Consumes all down-arrow events; the action runs only on key press.
internal fun Modifier.detailDown(action: () -> Unit): Modifier =
    onPreviewKeyEvent { ev ->
        when (ev.key) {
            // Returning true for both press and release stops either event from reaching other
            // handlers; any other key returns false and passes on.
            Key.DirectionDown -> { if (ev.type == KeyEventType.KeyDown) action(); true }
            else -> false
        }
    }
