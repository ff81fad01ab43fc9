package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyMediaItem

// Lazy list key for a track row.
internal object MusicTrackKey : (EmbyMediaItem) -> Any {
    /**
     * Two tracks with the same id get equal keys, which lazy lists reject.
     */
    override fun invoke(item: EmbyMediaItem): Any = "music-${item.id}"
}
