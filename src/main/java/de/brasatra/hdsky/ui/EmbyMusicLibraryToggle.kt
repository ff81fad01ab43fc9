/*
 * A Boolean callback that writes the new setting into the shared Compose state, then persists the
 * same value with saveEmbyMusicLibraryEnabled using the held context.
 */
package de.brasatra.hdsky.ui

import android.content.Context
import androidx.compose.runtime.MutableState

class EmbyMusicLibraryToggle(
    private val context: Context,
    private val embyMusicLibraryEnabled: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        embyMusicLibraryEnabled.value = enabled
        saveEmbyMusicLibraryEnabled(context, enabled)
    }
}
