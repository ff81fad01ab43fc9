/*
 * Reduces resume history to one entry per work and builds display titles and grouping keys for it.
 * aggregateResumeEntries keys each entry with resumeMediaKey, keeps one entry per key, orders the
 * survivors and returns at most 20.
 */
@file:JvmName("EmbyResumePolicyKt")

package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyHistoryEntry
import de.brasatra.hdsky.model.EmbyMediaItem

internal fun aggregateResumeEntries(
    entries: List<EmbyHistoryEntry>,
    preserveServerOrder: Boolean = false
): List<EmbyHistoryEntry> {
    // Insertion-ordered map from each key to its winning entry and that entry's input index, which
    // later breaks ties or restores server order.
    val latestByWork = linkedMapOf<String, Pair<Int, EmbyHistoryEntry>>()
    entries.forEachIndexed { index, entry ->
        val displayEntry = entry.copy(item = playbackEpisode(entry.item))
        val key = resumeMediaKey(displayEntry.item)
        val current = latestByWork[key]
        // With preserveServerOrder the first entry for a key wins. Otherwise only a strictly newer
        // lastPlayedAt replaces the stored one, so when times are equal the earlier entry stays.
        if (current == null || (!preserveServerOrder && displayEntry.lastPlayedAt > current.second.lastPlayedAt)) {
            latestByWork[key] = index to displayEntry
        }
    }
    val ordered = if (preserveServerOrder) {
        latestByWork.values.sortedBy { (index, _) -> index }
    } else {
        // Newest first; entries with equal timestamps keep their input order.
        latestByWork.values.sortedWith(
            compareByDescending<Pair<Int, EmbyHistoryEntry>> { (_, entry) -> entry.lastPlayedAt }
                .thenBy { (index, _) -> index }
        )
    }
    return ordered.map { (_, entry) -> entry }.take(20)
}

internal fun continueWatchingTitle(item: EmbyMediaItem): String {
    if (!item.type.equals("Episode", ignoreCase = true)) return item.name
    val seriesName = item.seriesName.ifBlank { item.name }
    val episodeInfo = when {
        // Example: season 2, episode 5 of series X gives X · 第 2 季 · 第 5 集. Without a season
        // number, only the episode number is shown.
        item.indexNumber > 0 && item.parentIndexNumber > 0 ->
            "第 ${item.parentIndexNumber} 季 · 第 ${item.indexNumber} 集"
        item.indexNumber > 0 -> "第${item.indexNumber}集"
        // With no numbers and no series name, the plain item name is returned rather than name ·
        // name.
        item.seriesName.isBlank() -> return item.name
        else -> item.name
    }
    return "$seriesName · $episodeInfo"
}

internal fun resumeMediaKey(item: EmbyMediaItem): String {
    // Unresolved items, and episodes with neither series id nor series name, each get a key of
    // their own, so they are never merged.
    if (item.directoryKind == "unresolved") return "item:${item.id}"
    if (item.catalogWorkKey.isNotBlank()) return mediaGroupKey(item)
    if (item.type.equals("Episode", true) && item.seriesId.isBlank() && item.seriesName.isBlank()) {
        return "item:${item.id}"
    }
    return if (isSeriesWork(item)) mediaGroupKey(item) else "item:${item.id}"
}
