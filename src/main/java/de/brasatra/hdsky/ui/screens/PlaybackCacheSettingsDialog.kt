/*
 * Lets the user switch playback caching on or off and set its size in megabytes inside a TV
 * dialog, keeping the edits in local Compose state until they are saved. The stored preferences
 * seed two remembered state holders, and the content composable reports changes back through
 * callbacks. Saving writes both values into a copy of the preferences.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.media.normalizePlaybackCacheSizeMb
import de.brasatra.hdsky.model.EmbyPlayerPreferences
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyPanel
import de.brasatra.hdsky.ui.tv.TvDialog

@Composable
fun PlaybackCacheSettingsDialog(
    preferences: EmbyPlayerPreferences,
    onSave: (EmbyPlayerPreferences) -> Unit,
    onDismiss: () -> Unit,
) {
    // Edited values are reset whenever the stored preferences change.
    val cacheEnabled = remember(preferences.playbackCacheEnabled) {
        mutableStateOf(preferences.playbackCacheEnabled)
    }
    val cacheSizeMb = remember(preferences.playbackCacheSizeMb) {
        // Normalizing the starting value means the dialog opens on the same size a later save
        // would store, even when the stored value is one that normalization would change.
        mutableStateOf(normalizePlaybackCacheSizeMb(preferences.playbackCacheSizeMb))
    }

    TvDialog(onDismiss = onDismiss) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            shape = RoundedCornerShape(20.dp),
            color = HDSkyPanel,
            border = BorderStroke(1.dp, HDSkyLine),
        ) {
            // Size changes go through toInt and normalization before they reach the state. Saving
            // passes the copied preferences to onSave before calling onDismiss, and copy keeps all
            // other preference fields as they were.
            PlaybackCacheSettingsContent(
                cacheSizeMb = cacheSizeMb,
                cacheEnabled = cacheEnabled,
                onCacheEnabledChange = { enabled -> cacheEnabled.value = enabled },
                onCacheSizeChange = { value ->
                    cacheSizeMb.value = normalizePlaybackCacheSizeMb(value.toInt())
                },
                onSave = {
                    onSave(
                        preferences.copy(
                            playbackCacheEnabled = cacheEnabled.value,
                            playbackCacheSizeMb = cacheSizeMb.value,
                        )
                    )
                    onDismiss()
                },
                onDismiss = onDismiss,
            )
        }
    }
}
