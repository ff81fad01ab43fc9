/*
 * Converts an Emby item JSON object into an EmbyMediaItem for a given session. Image URLs come
 * from imageUrl and artworkUrls, and stream details are taken from the item or its first media
 * source. Those details feed the HDR, 4K and audio-codec flags and the source label. The cast is
 * read separately from the People array and capped at MAX_CAST_SIZE.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyPerson
import de.brasatra.hdsky.model.EmbySession
import de.brasatra.hdsky.model.sourceInformationLabel
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cap applied after filtering, so the first 30 qualifying actors are kept. For example, 40 actors
 * plus 5 directors yields 30 actors.
 */
private const val MAX_CAST_SIZE = 30

/**
 * A person is kept when its Type is blank or equals "Actor" in any case, and both Id and Name are
 * non-blank. PrimaryImageTag is preferred, and ImageTags.Primary is used only when that key is
 * absent. Photos are requested with a maxHeight of 260.
 */
private fun EmbyApi.parseCast(root: JSONObject, session: EmbySession): List<EmbyPerson> {
    val people = root.optJSONArray("People") ?: return emptyList()
    val cast = mutableListOf<EmbyPerson>()
    for (index in 0 until people.length()) {
        val person = people.optJSONObject(index) ?: continue
        val type = person.optString("Type")
        if (type.isNotBlank() && !type.equals("Actor", ignoreCase = true)) continue

        val id = person.optString("Id")
        val name = person.optString("Name")
        if (id.isBlank() || name.isBlank()) continue
        val primaryTag = person.optJSONObject("ImageTags")
            ?.optString("Primary")
            .orEmpty()
        val primaryImageTag = person.optString(
            "PrimaryImageTag",
            primaryTag
        )
        cast += EmbyPerson(
            id = id,
            name = name,
            role = person.optString("Role"),
            imageUrl = imageUrl(session, id, primaryImageTag, maxHeight = 260)
        )
    }
    return cast.take(MAX_CAST_SIZE)
}

/**
 * Yields "" both when the value is JSON null and when it is the literal text "null", since
 * optString can return that text for a null value.
 */
private fun JSONObject.imageReference(key: String): String {
    val value = optString(key)
    return if (isNull(key) || value == "null") "" else value
}

/**
 * The first entry of MediaSources, when present, acts as a fallback for VideoType, Container,
 * Path, Size and MediaStreams missing on the item itself.
 */
fun EmbyApi.parseEmbyMediaItem(item: JSONObject, session: EmbySession): EmbyMediaItem {
            val source = item.optJSONArray("MediaSources")?.optJSONObject(0)
            val tags = item.optJSONObject("ImageTags")
            val id = item.optString("Id")
            val primaryImageTag = item.optString(
                "PrimaryImageTag",
                tags?.optString("Primary") ?: ""
            )
            val backdropImageTag = item.optJSONArray("BackdropImageTags")?.optString(0).orEmpty()
            val embyArtwork = artworkUrls(item, session)
            val userData = item.optJSONObject("UserData")
            // Item-level MediaStreams win over the first source's. If neither exists, an empty
            // array makes the stream scans below yield nothing.
            val streams = item.optJSONArray("MediaStreams") ?: source?.optJSONArray("MediaStreams") ?: JSONArray()
            // Only the first stream whose Type is "Video" in any case is used for resolution and
            // HDR detection.
            val video = (0 until streams.length())
                .asSequence()
                .mapNotNull { streams.optJSONObject(it) }
                .firstOrNull { stream ->
                    stream.optString("Type").equals("Video", ignoreCase = true)
                }
            // Keeps non-blank codecs of Audio streams in first-seen order without repeats. For
            // example, aac, ac3, aac becomes [aac, ac3].
            val audioCodecs = (0 until streams.length())
                .mapNotNull { index ->
                    val stream = streams.optJSONObject(index) ?: return@mapNotNull null
                    if (!stream.optString("Type").equals("Audio", ignoreCase = true)) return@mapNotNull null
                    stream.optString("Codec").takeIf { it.isNotBlank() }
                }
                .distinct()
            // With no video stream, width and height are 0, so has4k is false.
            val videoWidth = video?.optInt("Width", 0) ?: 0
            val videoHeight = video?.optInt("Height", 0) ?: 0
            // optString gives "" for absent keys, so nulls occur only when there is no video
            // stream. For example, "HDR10", "" and "smpte2084" join to "HDR10  smpte2084", which
            // sets hasHdr.
            val videoRange = listOf(
                video?.optString("VideoRange"),
                video?.optString("VideoRangeType"),
                video?.optString("ColorTransfer")
            ).filterNotNull().joinToString(" ")
            // sizeBytes uses the source's Size only when it is positive, otherwise the item's
            // Size. has4k holds when either dimension reaches 4K, so 3840x1600 counts. SeriesId
            // and SeriesName become "" when they are JSON null.
            return EmbyMediaItem(
                id = id,
                name = item.optString("Name", "未命名视频"),
                type = item.optString("Type", "Video"),
                year = item.optInt("ProductionYear", 0),
                overview = item.optString("Overview"),
                runtimeTicks = item.optLong("RunTimeTicks", 0L),
                videoType = item.optString("VideoType", source?.optString("VideoType").orEmpty()),
                container = item.optString("Container", source?.optString("Container").orEmpty()),
                sortName = item.optString("SortName", item.optString("Name")),
                originalTitle = item.optString("OriginalTitle"),
                premiereDate = item.optString("PremiereDate"),
                dateCreated = item.optString("DateCreated"),
                indexNumber = item.optInt("IndexNumber", 0),
                parentIndexNumber = item.optInt("ParentIndexNumber", 0),
                seriesId = item.optString("SeriesId").takeUnless { item.isNull("SeriesId") }.orEmpty(),
                seriesName = item.optString("SeriesName").takeUnless { item.isNull("SeriesName") }.orEmpty(),
                cast = parseCast(item, session),
                imageTag = primaryImageTag,
                posterUrl = imageUrl(session, id, primaryImageTag),
                backdropUrl = embyArtwork.firstOrNull().orEmpty(),
                landscapeUrls = embyArtwork,
                path = item.optString("Path").ifBlank { source?.optString("Path").orEmpty() },
                sizeBytes = source?.optLong("Size", 0L)?.takeIf { it > 0L }
                    ?: item.optLong("Size", 0L),
                isFavorite = userData?.optBoolean("IsFavorite", false) ?: false,
                isPlayed = userData?.optBoolean("Played", false) ?: false,
                hasHdr = videoRange.contains("hdr", ignoreCase = true) ||
                    videoRange.contains("dovi", ignoreCase = true) ||
                    videoRange.contains("dolby", ignoreCase = true),
                has4k = videoWidth >= 3840 || videoHeight >= 2160,
                audioCodecs = audioCodecs,
                catalogWorkKey = item.optString("CatalogWorkKey"),
                catalogSources = item.catalogSources(),
                providerIds = item.optJSONObject("ProviderIds")?.let { ids ->
                    ids.stringMap()
                }.orEmpty(),
                sourceInfoLabel = item.optString("CatalogLabel").ifBlank {
                    // Second choice for the label, used when CatalogLabel is blank: the first
                    // source's "label" field.
                    source?.optString("label").orEmpty()
                }.ifBlank {
                    // Last resort: the label is derived from the parsed streams plus a text made
                    // of the path, name and video type joined by spaces.
                    sourceInformationLabel(
                        parseEmbyStreams(streams),
                        item.optString("Path", source?.optString("Path").orEmpty()) + " " +
                            item.optString("Name") + " " +
                            item.optString("VideoType", source?.optString("VideoType").orEmpty())
                    )
                }
            )
}
