/*
 * Picks a subtitle search title and scores a subtitle file name against an episode.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyMediaItem

fun subtitleSearchTitle(item: EmbyMediaItem): String {
    return item.seriesName.ifBlank { null } ?: item.name
}

fun subtitleEpisodeScore(name: String, item: EmbyMediaItem): Int {
    if (item.indexNumber <= 0 || item.seriesName.isBlank()) return 0
    // The lookahead stops a longer number such as E1234 from matching as E123.
    val match = Regex("""(?i)S(\d{1,2})E(\d{1,3})(?!\d)""").find(name)
    // For season 1, episode 5, the name S01E05 scores 20, S01E06 scores -20, and a name with no
    // tag scores 0.
    return when {
        match != null &&
            match.groupValues[1].toInt() == item.parentIndexNumber &&
            match.groupValues[2].toInt() == item.indexNumber -> 20
        match != null -> -20
        else -> 0
    }
}
