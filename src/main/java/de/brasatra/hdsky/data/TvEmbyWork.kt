/*
 * Ties an Emby item to its source account and optional series, deriving a per-account key and an
 * episode position.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyMediaItem

data class TvEmbyWork(
    val origin: TvEmbyOrigin,
    val item: EmbyMediaItem,
    val series: EmbyMediaItem? = null,
) {
    val key: String
        get() = origin.key(item.id)

    val episodic: Boolean
        get() = item.type.equals("Episode", ignoreCase = true)

    /**
     * Null unless the item type is Episode and its index is above zero, so an index of 0 gives no
     * chapter.
     */
    val chapter: TvEmbyChapter?
        get() = item.indexNumber
            ?.takeIf { episodic && it > 0 }
            ?.let { TvEmbyChapter(item.parentIndexNumber, it) }
}
