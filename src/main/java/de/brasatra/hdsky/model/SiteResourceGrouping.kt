/*
 * Groups site torrent listings for display. A torrent counts as a series episode when its category
 * matches a TV or anime pattern and its title has an S01E02 or 1x02 token. Episodes are merged by
 * normalized title and season, and every other torrent becomes a group of its own. Each series
 * group sorts its torrents by episode and splits them again by release profile, ordering those
 * format groups by resolution. Helpers also build Chinese episode labels, strip episode suffixes
 * from Chinese subtitles and pull the actor list.
 */
package de.brasatra.hdsky.model

import java.util.Locale

fun groupSiteTorrents(torrents: List<SiteTorrent>): List<SiteTorrentGroup> {
    // The first occurrence wins: positive ids dedupe by id, and other torrents dedupe by title and
    // detail URL together.
    val uniqueTorrents = torrents.distinctBy { torrent ->
        if (torrent.id > 0) {
            "id:${torrent.id}"
        } else {
            "title:${torrent.title}|url:${torrent.detailUrl}"
        }
    }

    val groupedEpisodes = linkedMapOf<String, MutableList<SiteTorrent>>()
    // The second pass looks groups up here by the same torrent instances, so each non-series group
    // is built once.
    val singleByTorrent = linkedMapOf<SiteTorrent, SiteTorrentGroup>()
    for (torrent in uniqueTorrents) {
        val episode = parseSeriesEpisode(torrent)
        if (episode == null) {
            singleByTorrent[torrent] = SiteTorrentGroup(
                key = "torrent-${torrent.id}",
                title = torrent.title,
                seasonLabel = "",
                torrents = listOf(torrent)
            )
        } else {
            groupedEpisodes.getOrPut(episode.key) { mutableListOf() }.add(torrent)
        }
    }

    // Keep the original order: each series group appears where its first episode was listed.
    val rendered = mutableListOf<SiteTorrentGroup>()
    val emittedSeries = linkedSetOf<String>()
    for (torrent in uniqueTorrents) {
        val episode = parseSeriesEpisode(torrent)
        // add returns false for any later episode of a series already emitted, so that torrent is
        // skipped. For input A-E1, B, A-E2 the output is [A group with E1 and E2, B].
        if (episode == null || !emittedSeries.add(episode.key)) {
            if (episode == null) {
                rendered += singleByTorrent.getValue(torrent)
            }
            continue
        }

        val sortedTorrents = groupedEpisodes.getValue(episode.key)
            .sortedWith(compareBy<SiteTorrent> { parseSeriesEpisode(it)?.episodeNumber ?: Int.MAX_VALUE }.thenBy { it.title })
        rendered += SiteTorrentGroup(
            key = episode.key,
            title = episode.displayTitle,
            seasonLabel = episode.seasonLabel,
            torrents = sortedTorrents,
            formatGroups = groupSiteTorrentFormats(sortedTorrents),
        )
    }

    return rendered
}

fun siteTorrentEpisodeLabel(title: String): String? {
    val match = parseEpisodeToken(title) ?: return null
    // For example, "Show S01E03-E05" gives "第3-5集" and "Show S01E03" gives "第3集".
    return if (match.endEpisode == match.startEpisode) {
        "第${match.startEpisode}集"
    } else {
        "第${match.startEpisode}-${match.endEpisode}集"
    }
}

/**
 * The label spans the lowest start to the highest end over all parseable titles, so E01-E03 plus
 * E05 gives "第1-5集". The result is null when no title parses.
 */
fun siteTorrentEpisodeRangeLabel(torrents: List<SiteTorrent>): String? {
    val ranges = torrents.mapNotNull { torrent ->
        parseEpisodeToken(torrent.title)?.let { match ->
            match.startEpisode to match.endEpisode
        }
    }
    if (ranges.isEmpty()) return null
    val start = ranges.minOf { it.first }
    val end = ranges.maxOf { it.second }
    return if (start == end) "第${start}集" else "第${start}-${end}集"
}

/**
 * Keeps the text before the first "|", cuts everything from the first 第N集, 全N集 or 第N季 onward, then
 * trims spaces and separator characters.
 */
fun siteTorrentChineseTitle(subtitle: String): String {
    return subtitle
        .substringBefore("|")
        .replace(chineseEpisodeSuffixPattern, "")
        .trim()
        .trim('|', '·', '-', '—')
}

/**
 * Takes the text after 主演 up to any "|", drops everything from the first [ or 【, and returns an
 * empty string when there is no marker.
 */
fun siteTorrentActors(subtitle: String): String {
    return actorPattern.find(subtitle)
        ?.groupValues
        ?.getOrNull(1)
        ?.substringBefore("|")
        ?.replace(Regex("\\s*[\\[【].*$"), "")
        ?.trim()
        .orEmpty()
}

/**
 * The lookbehind stops a match inside a longer word, and (?!\d) stops a match on part of a number.
 * Group 3 is the optional end of an episode range.
 */
private val seasonEpisodePattern = Regex("""(?i)(?<![A-Z0-9])S(\d{1,2})\s*E(\d{1,4})(?:\s*-\s*E?(\d{1,4}))?(?!\d)""")
private val numericEpisodePattern = Regex("""(?i)(?<![A-Z0-9])(\d{1,2})x(\d{1,4})(?:\s*-\s*(\d{1,4}))?(?!\d)""")
private val seriesCategoryPattern = Regex("""(?i)(tv|series|anime|animation|剧集|电视剧|分集|番剧|动画)""")
private val chineseEpisodeSuffixPattern = Regex("""(?i)\s*(?:第\s*\d+(?:\s*-\s*\d+)?\s*集|全\s*\d+\s*集|第\s*\d+\s*季).*$""")
private val actorPattern = Regex("""主演\s*[:：]\s*(.*)""", RegexOption.IGNORE_CASE)

/**
 * For example, "The.Show.S1E02" in a TV category gives display title "Show", label "S01" and key
 * "show|s01".
 */
private fun parseSeriesEpisode(torrent: SiteTorrent): ParsedSeriesEpisode? {
    if (!seriesCategoryPattern.containsMatchIn(torrent.category)) return null
    val episodeMatch = parseEpisodeToken(torrent.title) ?: return null
    // titleStart is where the token begins, so only the text before the token names the series.
    val titlePart = torrent.title.substring(0, episodeMatch.titleStart).trim()
    val displayTitle = cleanSeriesTitle(titlePart)
    if (displayTitle.isBlank()) return null
    val normalizedTitle = normalizeSeriesTitle(displayTitle)
    // Only ASCII letters and digits survive normalization, so a title written only in Chinese
    // comes out blank and is treated as a single torrent.
    if (normalizedTitle.isBlank()) return null

    val seasonLabel = "S${episodeMatch.season.toString().padStart(2, '0')}"
    return ParsedSeriesEpisode(
        key = "$normalizedTitle|${seasonLabel.lowercase(Locale.ROOT)}",
        displayTitle = displayTitle,
        seasonLabel = seasonLabel,
        episodeNumber = episodeMatch.startEpisode,
    )
}

private fun parseEpisodeToken(title: String): EpisodeMatch? {
    // The S/E form is tried first; the NxNN form is used only when it finds nothing.
    val match = seasonEpisodePattern.find(title) ?: numericEpisodePattern.find(title) ?: return null
    val season = match.groupValues[1].toIntOrNull() ?: return null
    val start = match.groupValues[2].toIntOrNull() ?: return null
    // A token with no range gets an end equal to its start.
    val end = match.groupValues.getOrNull(3)?.toIntOrNull() ?: start
    return EpisodeMatch(season = season, startEpisode = start, endEpisode = end, titleStart = match.range.first)
}

private fun cleanSeriesTitle(value: String): String {
    return value
        .replace(Regex("""[._-]+"""), " ")
        .replace(Regex("""\s+"""), " ")
        .trim()
        .replace(Regex("""(?i)^the\s+"""), "")
        .trim()
}

private fun normalizeSeriesTitle(value: String): String {
    return cleanSeriesTitle(value)
        .lowercase(Locale.ROOT)
        .replace(Regex("""[^a-z0-9]+"""), " ")
        .trim()
        .replace(Regex("""\s+"""), " ")
}

fun groupSiteTorrentFormats(torrents: List<SiteTorrent>): List<SiteTorrentFormatGroup> {
    val grouped = linkedMapOf<String, MutableList<SiteTorrent>>()
    // Each profile key keeps the label and resolution of the last torrent with that key. Torrents
    // with no profile go under "other", labelled 其他规格 with an empty resolution.
    val labels = linkedMapOf<String, Pair<String, String>>()
    for (torrent in torrents) {
        val profile = siteTorrentReleaseProfile(torrent.title)
        val key = profile?.key ?: "other"
        grouped.getOrPut(key) { mutableListOf() }.add(torrent)
        if (profile != null) {
            labels[key] = profile.label to profile.resolution
        }
    }

    // Groups order by resolution rank, highest first, then by longer label, then alphabetically.
    // The "other" group ranks 0.
    return grouped.map { (key, groupTorrents) ->
        val (label, resolution) = labels[key] ?: ("其他规格" to "")
        SiteTorrentFormatGroup(
            key = key,
            label = label,
            resolution = resolution,
            torrents = groupTorrents.sortedWith(
                compareBy<SiteTorrent> { parseSeriesEpisode(it)?.episodeNumber ?: Int.MAX_VALUE }.thenBy { it.title },
            ),
        )
    }.sortedWith(compareByDescending<SiteTorrentFormatGroup> { resolutionRank(it.resolution) }.thenByDescending { it.label.length }.thenBy { it.label })
}

private fun siteTorrentReleaseProfile(title: String): SiteTorrentReleaseProfile? {
    val resolutionMatch = resolutionPattern.find(title) ?: return null
    val resolution = resolutionMatch.groupValues[1].lowercase(Locale.ROOT)
    // For example, "Show S01E01 1080p WEB - DL [中字]" gives "1080p WEB-DL".
    val label = title.substring(resolutionMatch.range.first)
        .replace(Regex("""\s*[\[【][^\]】]*[\]】]"""), "")
        .replace(Regex("""\s+"""), " ")
        .replace(Regex("""\s*-\s*"""), "-")
        .trim()
    if (label.isBlank()) return null

    // Case is lowered and dots and underscores become spaces, so "1080p.WEB-DL" and "1080p WEB-DL"
    // share the key "1080p web-dl".
    val key = label
        .lowercase(Locale.ROOT)
        .replace(Regex("""[._]+"""), " ")
        .replace(Regex("""\s*-\s*"""), "-")
        .replace(Regex("""\s+"""), " ")
        .trim()

    return SiteTorrentReleaseProfile(key = key, label = label, resolution = resolution)
}

private val resolutionPattern = Regex("""(?i)(?<![A-Z0-9])((?:\d{3,4}p|\d{3,4}i|\d+k))(?![A-Z0-9])""")

/**
 * "4k" ranks 4000, so it sorts above "2160p" at 2160. A value without a parseable number ranks 0.
 */
private fun resolutionRank(value: String): Int {
    if (value.endsWith("k", ignoreCase = true)) {
        return value.dropLast(1).toIntOrNull()?.times(1000) ?: 0
    }
    return value.dropLast(1).toIntOrNull() ?: 0
}
