/*
 * Writes the voice toggle into a Compose MutableState, so any composable reading that state
 * recomposes, and saves the same value through GameAudioSettings with the Context it holds.
 */
package de.brasatra.hdsky.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

private class GameVoiceEnabledLambda(
    private val context: Context,
    private val gameVoiceEnabledDelegate: MutableState<Boolean>
) : Lambda<Unit>(1),
    (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        // Update the UI state first, then persist the setting.
        gameVoiceEnabledDelegate.value = enabled
        GameAudioSettings.setVoiceEnabled(context, enabled)
    }
}
