/*
 * Turns Emby movie, video, series and episode items whose names or file names carry season and
 * episode markers into series-and-episode structures. classifiedEpisode does the parsing, and
 * every other function here calls it. releaseKey hashes a path with its episode numbers masked, so
 * the episodes of one release share a "classified-release:" id. classifiedDetails uses that id for
 * release and season ids, and playbackEpisode reuses it as seriesId. normalizedSeason separately
 * renumbers seasons whose index looks like a year.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySeason
import de.brasatra.hdsky.ui.mediaVersionLabel
import java.security.MessageDigest

/**
 * Groups 1 and 2 hold season and episode for the S..E.. form, and groups 3 and 4 hold them for the
 * 第…季…集 form; for example "Show.S02E05" gives "02" and "05" in groups 1 and 2.
 */
private val episodeMarker = Regex(
    "(?i)(?:S(\\d{1,3})[ ._-]*E(\\d{1,4})|第\\s*(\\d{1,3})\\s*季[ ._-]*第?\\s*(\\d{1,4})\\s*集)"
)
/**
 * Matches a bare E number only when a separator or a string boundary sits on each side, as in
 * "Show.E07.mkv".
 */
private val episodeOnly = Regex("(?i)(?:^|[ ._-])E(\\d{1,4})(?:[ ._-]|$)")

/**
 * Nested versions are tried first, so the first classifiable version wins. Emby's own episode
 * numbering is used next, and name parsing comes last.
 */
internal fun classifiedEpisode(item: EmbyMediaItem): ClassifiedEpisode? {
    if (item.type.lowercase() !in setOf("movie", "video", "series", "episode")) return null
    item.versions.firstNotNullOfOrNull { classifiedEpisode(it) }?.let { return it }
    if (item.type.equals("Episode", ignoreCase = true) && item.seriesName.isNotBlank() &&
        item.indexNumber > 0 && item.parentIndexNumber > 0
    ) {
        return ClassifiedEpisode(cleanMediaSeriesTitle(item.seriesName), item.parentIndexNumber, item.indexNumber)
    }
    // Keeps only the last path segment, whether it ends after a forward slash or a backslash.
    val candidates = listOf(item.name, item.path.substringAfterLast('/').substringAfterLast('\\'))
    for (value in candidates) {
        val match = episodeMarker.find(value) ?: continue
        // The title is the text before the marker with a trailing year removed:
        // "Show.Name.2019.S01E02" gives "Show.Name", which becomes "Show Name" on the next step.
        val title = value.substring(0, match.range.first)
            .replace(Regex("(?:[ ._(\\[-]+(?:19|20)\\d{2})[ ._)\\]-]*$"), "")
            .trim(' ', '.', '_', '-', '[', '(')
        val normalized = stripLatinMediaSuffix(title.replace(Regex("[._]+"), " "), " .", false)
            .trim()
        val cleanTitle = cleanMediaSeriesTitle(normalized)
        // An empty title moves on to the file-name candidate instead of failing outright.
        if (cleanTitle.isEmpty()) continue
        // Whichever marker form matched fills its own groups, and the other form's groups stay
        // blank.
        val season = match.groupValues[1].ifBlank { match.groupValues[3] }.toIntOrNull() ?: continue
        val episode = match.groupValues[2].ifBlank { match.groupValues[4] }.toIntOrNull() ?: continue
        // Zero numbers, as in S00E01, fall through to the next candidate.
        if (season > 0 && episode > 0) return ClassifiedEpisode(cleanTitle, season, episode)
    }
    return null
}

/**
 * Non-episodes come back unchanged. Otherwise, episode-level fields are cleared and the raw list
 * is attached as the series' versions.
 */
internal fun classifiedSeries(item: EmbyMediaItem, raw: List<EmbyMediaItem>): EmbyMediaItem {
    val classified = classifiedEpisode(item) ?: return item
    return item.copy(
        name = classified.title,
        type = "Series",
        overview = "",
        runtimeTicks = 0L,
        seriesName = classified.title,
        providerIds = emptyMap(),
        versions = raw,
    )
}

/**
 * Masking the markers makes S01E02 and S01E03 of one release hash alike. The library name and
 * version label keep otherwise equal paths in different libraries or qualities apart. Twelve
 * digest bytes yield 24 hex characters.
 */
internal fun releaseKey(item: EmbyMediaItem): String {
    val source = (if (item.path.isBlank()) item.name else item.path).lowercase()
        .replace(episodeMarker, "S#E#")
        .replace(episodeOnly, ".E#.")
    val raw = "${item.versionLibraryName}|$source|${mediaVersionLabel(item)}"
    val digest = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray())
    return "classified-release:" + digest.take(12).joinToString("") { "%02x".format(it) }
}

internal fun classifiedDetails(
    item: EmbyMediaItem,
    candidates: List<EmbyMediaItem>,
): ClassifiedDetails? {
    // Returns null for items classifiedEpisode rejects.
    val classified = classifiedEpisode(item) ?: return null
    val current = rawMediaVersions(item)
    val currentIds = current.mapTo(mutableSetOf()) { it.id }
    val all = (current + candidates.flatMap { rawMediaVersions(it) })
    // Only the first work group containing one of the item's own ids is used, narrowed to the same
    // classified key.
    val related = mediaWorkGroups(all).firstOrNull { group ->
        group.any { it.id in currentIds }
    }.orEmpty().filter { classifiedEpisode(it)?.key == classified.key }
    val releases = related.groupBy(::releaseKey).map { (key, versions) ->
        classifiedSeries(versions.first(), versions).copy(id = key)
    }
    val seasons = related.groupBy(::releaseKey).flatMap { (release, versions) ->
        versions.groupBy {
            // The !! cannot fail, because related only holds items whose classifiedEpisode
            // matched.
            classifiedEpisode(it)!!.season
        }.map { (season, episodes) ->
            EmbySeason(
                id = "$release:$season",
                name = "第 $season 季",
                indexNumber = season,
                episodes = episodes.map {
                    val episode = classifiedEpisode(it)!!
                    it.copy(
                        seriesId = release,
                        seriesName = classified.title,
                        type = "Episode",
                        indexNumber = episode.episode,
                        parentIndexNumber = season,
                        versions = emptyList(),
                    )
                }.sortedBy { it.indexNumber },
            )
        }
    }.sortedBy { it.indexNumber }
    return ClassifiedDetails(
        item = classifiedSeries(item, related),
        versions = releases.sortedBy(::mediaVersionLabel),
        seasons = seasons,
    )
}

// Seasons numbered like a year are renumbered from the episode file names.
internal fun normalizedSeason(season: EmbySeason): EmbySeason {
    // Indexes outside 1900..2099 are returned untouched.
    if (season.indexNumber !in 1900..2099) return season
    val files = season.episodes.map { episode -> episode.path.ifBlank { episode.name } }
    val explicit = season.indexNumber.toString()
    val hasExplicitSeason = files.any {
        it.contains(
            Regex("(?i)(?:S|Season[ ._-]*)$explicit(?:\\D|$)|第?${explicit}季"),
        )
    }
    if (hasExplicitSeason) return season
    // Only S..E.. markers count here, because the other form leaves group 1 blank and toIntOrNull
    // drops it. For files "S03E01" and "S03E02" under season 2021, the result is season 3.
    val markedSeasons = files.mapNotNull {
        episodeMarker.find(it)?.groupValues?.get(1)?.toIntOrNull()
    }.distinct()
    // If there is no single agreed season, season 1 is used when every file has a bare E number.
    // An empty episode list returns the season unchanged.
    val fallbackSeason = markedSeasons.singleOrNull()
        ?: 1.takeIf { files.isNotEmpty() && files.all(episodeOnly::containsMatchIn) }
        ?: return season
    val name = "第 $fallbackSeason 季"
    return season.copy(
        indexNumber = fallbackSeason,
        name = name,
        episodes = season.episodes.map { it.copy(parentIndexNumber = fallbackSeason) },
    )
}

internal fun playbackEpisode(item: EmbyMediaItem): EmbyMediaItem {
    val classified = classifiedEpisode(item) ?: return item
    // Real Emby episodes that already have a non-classified series id keep their metadata.
    if (item.type.equals("Episode", ignoreCase = true) && item.seriesId.isNotBlank() &&
        !item.seriesId.startsWith("classified-release:")
    ) {
        return item
    }
    return item.copy(
        type = "Episode",
        seriesId = item.seriesId.takeIf { it.startsWith("classified-release:") } ?: releaseKey(item),
        seriesName = classified.title,
        indexNumber = classified.episode,
        parentIndexNumber = classified.season,
        providerIds = emptyMap(),
        versions = emptyList(),
    )
}

internal fun classifiedLibraryItems(items: List<EmbyMediaItem>): List<EmbyMediaItem> {
    // Duplicate ids across nested versions are removed before matching.
    val raw = items.flatMap(::rawMediaVersions).distinctBy { it.id }
    val matches = raw.filter {
        it.type.lowercase() in setOf("movie", "video") && classifiedEpisode(it) != null
    }
    val matchedIds = matches.mapTo(mutableSetOf()) { it.id }
    val matchedKeys = matches.mapTo(mutableSetOf(), ::mediaGroupKey)
    // Series items sharing a mediaGroupKey with a matched file are grouped alongside it, but only
    // groups holding a matched movie or video are returned.
    val family = raw.filter {
        it.id in matchedIds || (it.type.equals("Series", ignoreCase = true) && mediaGroupKey(it) in matchedKeys)
    }
    return groupMediaVersions(family).filter { version ->
        rawMediaVersions(version).any { matchedIds.contains(it.id) }
    }
}
