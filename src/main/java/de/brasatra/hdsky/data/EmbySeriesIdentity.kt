/*
 * Decides whether two Emby items are the same work and partitions item lists into such works. It
 * uses season-stripped titles, catalog work keys, tmdb/imdb/tvdb ids and mediaGroupKey.
 * sameMediaWork judges one pair through a fixed order of checks. mediaWorkGroups builds groups
 * step by step through shared bucket keys and per-group provider sets, so its result can differ
 * from applying sameMediaWork to each pair. Provider ids come only from workProviders, which
 * returns none for classified episodes.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyMediaItem

/**
 * Matches CJK ordinal season markers, "Season 2"-style words and S-numbers such as S02, in any
 * letter case.
 */
private val seasonMarker =
    Regex("(?i)第\\s*[0-9一二三四五六七八九十]+\\s*季|\\bSeason[ ._-]*\\d{1,4}\\b|\\bS\\d{1,3}\\b")

/**
 * Season markers become a space before the Latin tail is cut, so "流浪地球 Season 2" ends as "流浪地球"
 * after trimming; a title with no CJK only loses its markers, as "Show S02" gives "Show".
 */
fun cleanMediaSeriesTitle(value: String): String =
    stripLatinMediaSuffix(value.replace(seasonMarker, " "))
        .trim(' ', '-', '_', '.', ':', '：', '·')

/**
 * Drops a Latin-script title that follows a CJK title, so that "流浪地球 The Wandering Earth" and
 * "流浪地球" name one work; a title without a CJK part, or whose tail holds no letter, stays as it is.
 * With [requireSeparator] the Latin tail must begin with one of [separators].
 */
fun stripLatinMediaSuffix(value: String, separators: String = " ._-", requireSeparator: Boolean = true): String {
    val lastCjk = value.indexOfLast { Character.isIdeographic(it.code) }
    if (lastCjk < 0) return value
    val tail = value.substring(lastCjk + 1)
    if (tail.none { it.isLetter() }) return value
    // Example: "流浪地球TheWanderingEarth" keeps its tail by default, because the character after the
    // last ideograph is not a separator.
    if (requireSeparator && tail.first() !in separators) return value
    // Every tail character must be a letter or digit below code point 0x250, a separator or listed
    // punctuation; any other script or symbol keeps the whole title.
    if (!tail.all { (it.isLetterOrDigit() && it.code < 0x250) || it in separators || it in "-':&!,?()" }) return value
    return value.substring(0, lastCjk + 1)
}

/**
 * True for classified episodes and for the series, season or episode types in any letter case.
 */
fun isSeriesWork(item: EmbyMediaItem): Boolean =
    classifiedEpisode(item) != null ||
        item.type.lowercase() in setOf("series", "season", "episode")

/**
 * Keys and values are lowercased and blank values dropped, so TMDB="ABC" and tmdb="abc" compare
 * equal.
 */
private fun EmbyMediaItem.workProviders(): Map<String, String> {
    // 分集不以 provider id 作为作品身份。
    if (classifiedEpisode(this) != null) return emptyMap()
    return providerIds
        .mapKeys { it.key.lowercase() }
        .filterKeys { it in setOf("tmdb", "imdb", "tvdb") }
        .filterValues { it.isNotBlank() }
        .mapValues { it.value.lowercase() }
}

/**
 * Only a key present on both sides with different values counts; an id missing on either side
 * never conflicts.
 */
private fun providerConflict(a: EmbyMediaItem, b: EmbyMediaItem): Boolean {
    val bProviders = b.workProviders()
    return a.workProviders().any { (key, value) ->
        bProviders[key]?.let { it != value } == true
    }
}

fun sameMediaWork(a: EmbyMediaItem, b: EmbyMediaItem): Boolean {
    // Equal ids return true before every other check, even for unresolved items.
    if (a.id == b.id) return true
    if (a.directoryKind == "unresolved" || b.directoryKind == "unresolved") {
        return false
    }
    // 任一方带有作品键时，只比较作品键。
    if (a.catalogWorkKey.isNotBlank() || b.catalogWorkKey.isNotBlank()) {
        // If only one side has a key, the blank one differs and the result is false.
        return a.catalogWorkKey == b.catalogWorkKey
    }
    val aSeries = isSeriesWork(a)
    val bSeries = isSeriesWork(b)
    // Two series-like items may differ in type (series vs episode), but non-series items must
    // share a type, ignoring case.
    if (aSeries != bSeries || (!aSeries && !a.type.equals(b.type, ignoreCase = true))) {
        return false
    }
    // Conflict is checked before agreement, so a shared tmdb id with different imdb ids still
    // gives false.
    if (providerConflict(a, b)) {
        return false
    }
    val bProviders = b.workProviders()
    if (a.workProviders().any { (key, value) -> bProviders[key] == value }) {
        return true
    }
    // 兜底：比较标准化的作品分组键。
    if (mediaGroupKey(a) != mediaGroupKey(b)) {
        return false
    }
    return true
}

fun mediaWorkGroups(items: List<EmbyMediaItem>): List<List<EmbyMediaItem>> {
    // Each id is kept once, at its first occurrence, and firstIndex records that position for the
    // final ordering.
    val unique = items.distinctBy { it.id }
    val firstIndex = unique.withIndex().associate { (index, item) -> item.id to index }
    val groups = mutableListOf<MutableList<EmbyMediaItem>>()
    // groupProviders runs parallel to groups by index and collects every provider value seen per
    // key; buckets maps a key to the indices of the groups reached through it.
    val groupProviders = mutableListOf<MutableMap<String, MutableSet<String>>>()
    val buckets = linkedMapOf<String, MutableSet<Int>>()

    // Provider keys are scoped by work kind, so an item of type Movie and a series item, both with
    // tmdb 123, get "movie|tmdb|123" and "series|tmdb|123" and do not meet through that id.
    fun bucketKey(item: EmbyMediaItem, providers: Map<String, String>): List<String> {
        val workScope =
            if (isSeriesWork(item)) "series" else item.type.lowercase()
        return listOf(mediaGroupKey(item)) +
            // 已有作品键时不按 provider id 分桶。
            (if (item.catalogWorkKey.isNotBlank()) emptyList() else providers.map { (key, value) ->
                "$workScope|$key|$value"
            })
    }

    // Items with more provider ids go first, so they seed groups that items with fewer ids can
    // join; the sort is stable, so ties keep input order.
    unique
        .sortedByDescending { it.workProviders().size }
        .forEach { item ->
        val providers = item.workProviders()
        val keys = bucketKey(item, providers)
        val matches = keys
            .flatMap { buckets[it].orEmpty() }
            .distinct()
            .filter { index ->
                // 候选组须与当前条目的作品键或每个 provider id 都兼容。
                if (item.catalogWorkKey.isNotBlank()) {
                    groups[index].all { it.catalogWorkKey == item.catalogWorkKey }
                } else {
                    // A key the group has never seen passes (null != false); for example, a group
                    // holding tmdb {1} rejects an item with tmdb 2.
                    providers.all { (key, value) ->
                        groupProviders[index][key]?.all { it == value } != false
                    }
                }
            }
        // Zero or several compatible groups both open a new group, so an item that fits two groups
        // never merges them.
        val target = matches.singleOrNull()
            ?: groups.size.also {
                groups.add(mutableListOf())
                groupProviders += mutableMapOf()
            }
        groups[target] += item
        providers.forEach { (key, value) ->
            groupProviders[target].getOrPut(key) { linkedSetOf() }.add(value)
        }
        // The target is registered under all of the item's keys, so later items find it through
        // any of them.
        keys.forEach { buckets.getOrPut(it) { linkedSetOf() }.add(target) }
        }

    // Groups are ordered by the earliest input position of any member.
    return groups.sortedBy { group -> group.minOf { firstIndex.getValue(it.id) } }
}
