/*
 * Fills a lazy list with one Text row per lyric in state, enlarging the row at activeLyricIndex;
 * keys come from LyricLabelFunction via LyricItemKeyProvider.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.brasatra.hdsky.model.EmbyMusicUiState

internal class LyricsColumnContent(
    private val state: EmbyMusicUiState,
    private val activeLyricIndex: Int,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        with(scope) {
            // Position-based keys stay unique even when lines repeat text, e.g. index 4 is keyed
            // "lyric-4".
            items(
                state.lyrics.size,
                key = LyricLabelFunction?.let { keyFunction ->
                    LyricItemKeyProvider(keyFunction, state.lyrics)
                },
                contentType = LyricItemContentType(state.lyrics),
            ) { index ->
                val line = state.lyrics[index]
                Text(
                    text = line.text,
                    style = if (index == activeLyricIndex) {
                        MaterialTheme.typography.titleLarge
                    } else {
                        MaterialTheme.typography.titleMedium
                    },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
                )
            }
        }
    }
}
