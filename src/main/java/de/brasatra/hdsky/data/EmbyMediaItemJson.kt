/*
 * Converts EmbyMediaItem values to and from org.json objects for a cache, with one key per
 * property. toEmbyCacheJson writes every field, nesting versions as full items and cast as person
 * objects. toEmbyCachedMediaItem reads the same keys back with opt accessors, so missing or
 * wrong-typed keys fall back to defaults instead of throwing. Both directions recurse through
 * versions, and the private helpers convert person objects and filter string and person arrays on
 * read.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyCatalogSource
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyPerson
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each entry of versions is first expanded through rawMediaVersions, and the resulting items are
 * serialized by this same function, so a version's own versions are written recursively. Lists
 * become a JSONArray and providerIds becomes a JSONObject built from the map. Catalog sources are
 * written as flat objects with id, label, path and container, the same four keys the reader looks
 * up.
 */
fun EmbyMediaItem.toEmbyCacheJson(): JSONObject =
    JSONObject()
        .put(
            "versions",
            JSONArray(
                versions
                    .flatMap(::rawMediaVersions)
                    .map(EmbyMediaItem::toEmbyCacheJson),
            ),
        )
        .put("catalogSeasonNumbers", JSONArray(catalogSeasonNumbers))
        .put("versionLibraryName", versionLibraryName)
        .put("id", id)
        .put("name", name)
        .put("type", type)
        .put("year", year)
        .put("overview", overview)
        .put("runtimeTicks", runtimeTicks)
        .put("videoType", videoType)
        .put("container", container)
        .put("sortName", sortName)
        .put("premiereDate", premiereDate)
        .put("dateCreated", dateCreated)
        .put("indexNumber", indexNumber)
        .put("parentIndexNumber", parentIndexNumber)
        .put("seriesId", seriesId)
        .put("seriesName", seriesName)
        .put("imageTag", imageTag)
        .put("posterUrl", posterUrl)
        .put("backdropUrl", backdropUrl)
        .put("landscapeUrls", JSONArray(landscapeUrls))
        .put("path", path)
        .put("sizeBytes", sizeBytes)
        .put("sourceInfoLabel", sourceInfoLabel)
        .put("providerIds", JSONObject(providerIds))
        .put("catalogWorkKey", catalogWorkKey)
        .put("directoryKind", directoryKind)
        .put("directoryContentVersion", directoryContentVersion)
        .put("directoryPosterPreferred", directoryPosterPreferred)
        .put(
            "catalogSources",
            JSONArray(
                catalogSources.map { source ->
                    JSONObject()
                        .put("id", source.id)
                        .put("label", source.label)
                        .put("path", source.path)
                        .put("container", source.container)
                },
            ),
        )
        .put("isFavorite", isFavorite)
        .put("isPlayed", isPlayed)
        .put("personalStateKnown", personalStateKnown)
        .put("hasHdr", hasHdr)
        .put("has4k", has4k)
        .put("audioCodecs", JSONArray(audioCodecs))
        .put("album", album)
        .put("albumArtist", albumArtist)
        .put("artists", JSONArray(artists))
        .put("discNumber", discNumber)
        .put("genres", JSONArray(genres))
        .put("cast", JSONArray(cast.map(EmbyPerson::toJson)))

/**
 * Reads the shape written by toEmbyCacheJson. Absent keys yield empty strings, 0 for numbers and
 * false for booleans, with fixed fallbacks for name and type ("Video"). personalStateKnown is the
 * exception and defaults to true, so an object lacking that key reads as true. Versions are parsed
 * by recursing into this function for each entry.
 */
fun JSONObject.toEmbyCachedMediaItem(): EmbyMediaItem {
    // Entries are kept as they stand: optInt turns a non-numeric entry into 0 rather than dropping
    // it, so ["x", 3] becomes [0, 3]. The string lists differ, since they discard blank entries.
    val cachedCatalogSeasonNumbers = optJSONArray("catalogSeasonNumbers")?.let { array ->
        (0 until array.length()).map(array::optInt)
    }.orEmpty()

    return EmbyMediaItem(
        id = optString("id"),
        name = optString("name", "未命名视频"),
        type = optString("type", "Video"),
        year = optInt("year"),
        overview = optString("overview"),
        runtimeTicks = optLong("runtimeTicks"),
        videoType = optString("videoType"),
        container = optString("container"),
        sortName = optString("sortName"),
        premiereDate = optString("premiereDate"),
        dateCreated = optString("dateCreated"),
        indexNumber = optInt("indexNumber"),
        parentIndexNumber = optInt("parentIndexNumber"),
        seriesId = optString("seriesId"),
        seriesName = optString("seriesName"),
        imageTag = optString("imageTag"),
        posterUrl = optString("posterUrl"),
        backdropUrl = optString("backdropUrl"),
        landscapeUrls = stringList("landscapeUrls"),
        path = optString("path"),
        sizeBytes = optLong("sizeBytes", 0L),
        sourceInfoLabel = optString("sourceInfoLabel"),
        providerIds = optJSONObject("providerIds")?.stringMap().orEmpty(),
        catalogWorkKey = optString("catalogWorkKey"),
        directoryKind = optString("directoryKind"),
        directoryContentVersion = optString("directoryContentVersion"),
        directoryPosterPreferred = optBoolean("directoryPosterPreferred"),
        catalogSources = optJSONArray("catalogSources")
            .objects()
            .map { source ->
                EmbyCatalogSource(
                    id = source.optString("id"),
                    label = source.optString("label"),
                    path = source.optString("path"),
                    container = source.optString("container"),
                )
            },
        versions = optJSONArray("versions")
            .objects()
            .map(JSONObject::toEmbyCachedMediaItem),
        catalogSeasonNumbers = cachedCatalogSeasonNumbers,
        versionLibraryName = optString("versionLibraryName"),
        isFavorite = optBoolean("isFavorite"),
        isPlayed = optBoolean("isPlayed"),
        personalStateKnown = optBoolean("personalStateKnown", true),
        hasHdr = optBoolean("hasHdr"),
        has4k = optBoolean("has4k"),
        audioCodecs = stringList("audioCodecs"),
        album = optString("album"),
        albumArtist = optString("albumArtist"),
        artists = stringList("artists"),
        discNumber = optInt("discNumber"),
        genres = stringList("genres"),
        cast = personList("cast"),
    )
}

/**
 * Writes the four person fields that toEmbyPerson reads back; on read, personList drops any person
 * whose id is blank.
 */
private fun EmbyPerson.toJson(): JSONObject =
    JSONObject()
        .put("id", id)
        .put("name", name)
        .put("role", role)
        .put("imageUrl", imageUrl)

/**
 * Any missing field comes back as an empty string through optString.
 */
private fun JSONObject.toEmbyPerson(): EmbyPerson =
    EmbyPerson(
        id = optString("id"),
        name = optString("name"),
        role = optString("role"),
        imageUrl = optString("imageUrl"),
    )

/**
 * A missing or non-array key gives an empty list, and entries that are blank after conversion are
 * dropped, so ["a", "", " "] reads as ["a"]. The remaining entries keep their order.
 */
private fun JSONObject.stringList(key: String): List<String> =
    optJSONArray(key)?.let { array ->
        (0 until array.length()).mapNotNull { index ->
            array.optString(index).takeIf(String::isNotBlank)
        }
    }.orEmpty()

/**
 * Skips entries that are not objects and persons with a blank id, so a cast entry written with an
 * empty id disappears on the next read. A missing key yields an empty list.
 */
private fun JSONObject.personList(key: String): List<EmbyPerson> =
    optJSONArray(key)?.let { array ->
        (0 until array.length()).mapNotNull { index ->
            array.optJSONObject(index)?.toEmbyPerson()?.takeIf { person -> person.id.isNotBlank() }
        }
    }.orEmpty()
