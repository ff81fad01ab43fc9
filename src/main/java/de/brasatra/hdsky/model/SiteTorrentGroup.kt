/*
 * Collects torrents under one title and season label, optionally split further into format groups.
 */
package de.brasatra.hdsky.model

data class SiteTorrentGroup(
    val key: String,
    val title: String,
    val seasonLabel: String,
    val torrents: List<SiteTorrent>,
    val formatGroups: List<SiteTorrentFormatGroup> = emptyList(),
) {
    /**
     * Each getter recomputes on every access, taking the first non-blank value across torrents in
     * list order and returning an empty string when none has one.
     */
    val posterUrl: String
        get() = torrents.firstOrNull { it.posterUrl.isNotBlank() }?.posterUrl.orEmpty()

    /**
     * A single-torrent group reports false, and so does an empty one.
     */
    val isGrouped: Boolean
        get() = torrents.size > 1

    /**
     * The sequence stops at the first non-blank result, so later subtitles are never parsed.
     */
    val chineseTitle: String
        get() = torrents.asSequence()
            .map { siteTorrentChineseTitle(it.subtitle) }
            .firstOrNull { it.isNotBlank() }
            .orEmpty()

    val actors: String
        get() = torrents.asSequence()
            .map { siteTorrentActors(it.subtitle) }
            .firstOrNull { it.isNotBlank() }
            .orEmpty()
}
