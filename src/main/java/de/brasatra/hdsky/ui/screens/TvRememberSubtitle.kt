/*
 * Holds a per-key subtitle Uri as Compose state, loading the saved choice on the IO dispatcher and
 * returning it with a setter that updates the state at once and saves in the background.
 */
package de.brasatra.hdsky.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import de.brasatra.hdsky.data.TvLocalSubtitles
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun rememberTvSubtitle(
    context: Context,
    key: String,
): Pair<Uri?, (Uri) -> Unit> {
    val subtitles = remember(context) {
        TvLocalSubtitles(context.applicationContext)
    }
    // Keyed on key, so a new key starts from null and reloads instead of showing the previous
    // key's choice.
    val selected = remember(key) {
        mutableStateOf<Uri?>(null)
    }
    val scope = rememberCoroutineScope()

    LaunchedEffect(key) {
        val uri = withContext(Dispatchers.IO) {
            subtitles.selected(key)
        }
        // Keep a choice the user made while the saved one was still loading
        if (selected.value == null) {
            selected.value = uri
        }
    }

    return selected.value to { uri ->
        selected.value = uri
        scope.launch {
            withContext(Dispatchers.IO) {
                // Save failures are swallowed, and the in-memory choice stays set even if saving
                // fails.
                runCatching { subtitles.save(key, uri) }
            }
        }
    }
}
