/*
 * Builds one page of a TV show detail object by copying the root, stamping contentVersion and
 * rewriting every season. Only the selected season keeps episodes, a window of 30 distinct
 * identities, and gets a real pageIndex. Other seasons get -1 and an empty list. Identities use
 * the positive episode number, else the Id, so duplicates count once in paging and episodeCount.
 */
package de.brasatra.hdsky.data

import org.json.JSONArray
import org.json.JSONObject

fun tvDirectoryDetailPage(
    root: JSONObject,
    version: String,
    season: Int?,
    page: Int,
    episode: Int?
): JSONObject {
    require(page >= 0)
    val seasons = objects(root.getJSONArray("seasons"))
    // With no season given the lowest indexNumber wins; it is null only when seasons is empty, and
    // then no season is selected.
    val currentSeason = season ?: seasons
        .minOfOrNull { entry -> entry.getInt("indexNumber") }
    // Sort puts positive numbers first in ascending order, then unnumbered episodes (false sorts
    // before true) ordered by Id.
    val identities = seasons
        .filter { entry -> currentSeason != null && entry.getInt("indexNumber") == currentSeason }
        .flatMap { entry -> objects(entry.getJSONArray("episodes")) }
        .sortedWith(
            compareBy<JSONObject> { entry -> entry.optInt("IndexNumber") <= 0 }
                .thenBy { entry -> entry.optInt("IndexNumber") }
                .thenBy { entry -> entry.optString("Id") }
        )
        .map(::episodeIdentity)
        .distinct()
    // A requested episode overrides the page with the page that contains it
    val currentPage = episode?.takeIf { number -> number > 0 }
        ?.let { number ->
            identities.indexOf("episode:$number").takeIf { index -> index >= 0 }
                ?.div(30)
        }
        ?: page
    // A page past the end yields an empty set.
    val visible = identities
        .drop(currentPage * 30)
        .take(30)
        .toSet()
    return copyObject(root)
        .put("contentVersion", version)
        .put(
            "seasons",
            JSONArray().also { result ->
                seasons.forEach { entry ->
                    val seasonNumber = entry.getInt("indexNumber")
                    val selected = currentSeason != null && seasonNumber == currentSeason
                    val episodes = objects(entry.getJSONArray("episodes"))
                    result.put(
                        copyObject(entry)
                            .put(
                                "episodeCount",
                                episodes.map(::episodeIdentity).distinct().size
                            )
                            .put("pageIndex", if (selected) currentPage else -1)
                            .put(
                                "episodes",
                                JSONArray(
                                    if (selected) {
                                        // Filtering the raw list keeps its order and every
                                        // duplicate of a visible identity, so a page can hold more
                                        // than 30 objects.
                                        episodes.filter { item ->
                                            episodeIdentity(item) in visible
                                        }
                                    } else {
                                        emptyList()
                                    }
                                )
                            )
                    )
                }
            }
        )
}

/**
 * Shallow copy: nested arrays and objects are shared with the source.
 */
private fun copyObject(source: JSONObject): JSONObject =
    JSONObject().also { result ->
        val names = source.keys()
        while (names.hasNext()) {
            val name = names.next()
            result.put(name, source.get(name))
        }
    }

/**
 * Throws JSONException when an unnumbered episode has no Id.
 */
private fun episodeIdentity(item: JSONObject): String =
    item.optInt("IndexNumber")
        .takeIf { number -> number > 0 }
        ?.let { number -> "episode:$number" }
        ?: "id:${item.getString("Id")}"
