/*
 * Builds playable versions, seasons and a presentation item from a directory detail response.
 * Related items become the versions; season pages are merged by season number, with episodes
 * reassigned to a single directory group id, so episodes of every related series share one season
 * list. Movie directories instead flatten those episodes and non-series items into a list of movie
 * versions without seasons.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.data.directory.TvDirectoryMapper
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySeason
import de.brasatra.hdsky.model.EmbySession
import org.json.JSONObject

/**
 * The default presentation is versions.first(), so an empty versions list without an explicit
 * presentation throws.
 */
data class TvHybridDetails(val versions: List<EmbyMediaItem>, val seasons: List<EmbySeason>, val presentation: EmbyMediaItem = versions.first(), val recommendations: List<EmbyMediaItem> = emptyList())

internal fun EmbyApi.hybridDetails(
    root: JSONObject,
    session: EmbySession,
): TvHybridDetails {
    val libraryNames = root.optJSONObject("libraryNames") ?: JSONObject()
    val related = objects(root.getJSONArray("relatedItems"))
        .map { item ->
            TvDirectoryMapper.apply(
                item = parseEmbyMediaItem(item, session),
                directory = item.optJSONObject("CatalogDirectory") ?: root.optJSONObject("directory"),
                artwork = item.optJSONObject("CatalogArtwork"),
                api = this,
                session = session,
            ).let { mapped ->
                mapped.copy(isPlaceholder = false, versionLibraryName = libraryNames.optString(mapped.id))
            }
        }
    /**
     * An empty relatedItems array fails here, before seasons are read.
     */
    require(related.isNotEmpty())
    val relatedIds = related.map { item -> item.id }.toSet()
    /**
     * Falls back to the first related item's id when the directory has no id or a blank one.
     */
    val directoryGroupId = root.optJSONObject("directory")?.optString("id").orEmpty()
        .ifBlank { related.first().id }
    val bySeason = objects(root.getJSONArray("seasons"))
        .groupBy { season -> season.getInt("indexNumber") }
    val seasons = bySeason.entries.map { (number, pages) ->
        val episodes = pages.flatMap { page ->
            objects(page.getJSONArray("episodes")).map { episode ->
                val base = parseEmbyMediaItem(episode, session)
                // Episodes whose series is not among the related items reject the whole response.
                require(base.seriesId in relatedIds)
                val rawName = episode.optString("Name")
                val name = directoryEpisodeTitle(rawName)
                // Drop episode overviews that only repeat a related item's overview.
                val overview = episode.optString("Overview").takeUnless { candidate ->
                    candidate.isNotBlank() && related.any { item ->
                        candidate.trim() == item.overview.trim()
                    }
                }.orEmpty()
                base.copy(
                    name = name,
                    overview = overview,
                    parentIndexNumber = number,
                    seriesName = base.seriesName.ifBlank {
                        related.firstOrNull { item -> item.id == base.seriesId }?.name.orEmpty()
                    },
                    isPlaceholder = false,
                    directoryKind = "tv",
                    seriesId = directoryGroupId,
                    versionLibraryName = libraryNames.optString(base.seriesId),
                )
            }
        }.distinctBy { episode -> episode.id }
        EmbySeason(
            id = "directory:$directoryGroupId:$number",
            name = if (number == 0) "特别篇" else "第 $number 季",
            indexNumber = number,
            episodes = episodes,
            episodeCount = pages.maxOf { page ->
                page.optInt("episodeCount", page.getJSONArray("episodes").length())
            },
            pageIndex = pages.maxOf { page -> page.optInt("pageIndex", 0) },
        )
    }
    val directoryKind = root.optJSONObject("directory")?.optString("kind")
    /**
     * Any kind other than movie, including a missing directory, is treated as a series.
     */
    if (directoryKind != "movie") {
        return TvHybridDetails(related, seasons.sortedBy { season -> season.indexNumber })
    }
    /**
     * Related items whose raw Type is Series, ignoring case, are excluded from the movie list.
     */
    val embyMovies = objects(root.getJSONArray("relatedItems"))
        .filter { item -> item.optString("Type").equals("Series", true) }
        .map { item -> item.getString("Id") }
        .toSet()
        .let { ids -> related.filter { item -> item.id !in ids } }
    val episodeMovies = seasons
        .flatMap { season -> season.episodes }
        .map { item -> item.copy(directoryKind = "movie") }
    /**
     * If neither source yields a movie, the related items are used.
     */
    val movies = (embyMovies + episodeMovies).ifEmpty { related }
    return TvHybridDetails(
        movies,
        emptyList(),
        related.first(),
    )
}

// Episode names that are just video file names are shown as empty titles.
fun directoryEpisodeTitle(name: String): String =
    name.takeUnless { raw ->
        Regex("(?i)\\.(mkv|mp4|m4v|avi|m2ts|ts|iso)$").containsMatchIn(raw.trim())
    }.orEmpty()
