/*
 * Adapts the track list into a lazy-list item renderer that shows each entry as a card which opens
 * that track when clicked.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import de.brasatra.hdsky.model.EmbyMediaItem

internal class MusicTrackItem(
    private val items: List<Any?>,
    private val onOpenTrack: (EmbyMediaItem) -> Unit,
) {
    // Renders the track card at the given lazy list index.
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws ClassCastException if the list holds anything other than EmbyMediaItem.
        val item = items[index] as EmbyMediaItem
        MusicTrackCard(item = item, onClick = { onOpenTrack(item) })
    }
}
