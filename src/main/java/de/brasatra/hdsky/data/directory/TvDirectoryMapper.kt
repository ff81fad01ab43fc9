/*
 * Merges a directory JSON record into an EmbyMediaItem field by field, keeping the item's own
 * value wherever the record is absent or blank. Poster and backdrop URLs come either from Emby
 * image references, built through EmbyApi.imageUrl, or from plain URLs that must pass the host
 * allowlist in trustedArtwork.
 */
package de.brasatra.hdsky.data.directory

import de.brasatra.hdsky.data.EmbyApi
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySession
import java.net.URI
import org.json.JSONObject

object TvDirectoryMapper {
    // Accepts portal-relative artwork paths and https artwork from known image hosts only.
    fun trustedArtwork(value: String): String? =
        if (Regex("^/api/portal/media-artwork/[a-f0-9]{64}$").matches(value)) "https://media.portal.example$value"
        else runCatching { URI(value) }.getOrNull()?.takeIf {
            it.scheme == "https" && it.userInfo == null && it.query == null && it.fragment == null &&
                it.host != null && (it.port in listOf(-1, 443) || it.host == "media.portal.example" && it.port == 8443)
        }?.let {
            if (Regex("img[0-9]*\\.doubanio\\.com").matches(it.host) || it.host == "img.hdsky.me" ||
                it.host == "image.tmdb.org" && it.path.startsWith("/t/p/") ||
                it.host == "media.portal.example" && it.port in listOf(-1, 443, 8443) &&
                Regex("^/api/portal/media-artwork/[a-f0-9]{64}$").matches(it.path)
            ) value else null
        }

    fun apply(
        item: EmbyMediaItem,
        directory: JSONObject?,
        artwork: JSONObject?,
        api: EmbyApi,
        session: EmbySession,
    ): EmbyMediaItem {
        val presentation = directory?.optJSONObject("presentation")
        // An Emby image needs both itemID and tag; otherwise its url goes through trustedArtwork,
        // so an empty or untrusted url gives null.
        fun artworkUrl(image: JSONObject?, type: String = "Primary"): String? =
            if (image?.optString("source") == "emby" && image.optString("itemID").isNotBlank() && image.optString("tag").isNotBlank()) api.imageUrl(session, image.getString("itemID"), image.getString("tag"), type)
            else image?.optString("url")?.let(::trustedArtwork)
        // A presentation poster takes precedence over the separate artwork object.
        val poster = presentation?.optJSONObject("poster") ?: artwork
        val seasons = directory?.optJSONArray("seasonNumbers")
        // Season numbers lose negatives and duplicates and are sorted, so [3,1,-1,3] becomes
        // [1,3]. Without a directory, directoryKind and directoryContentVersion become empty
        // strings rather than keeping the item's values.
        return item.copy(
            type = if ((directory?.optString("kind") ?: "") == "movie" && !item.type.equals("Episode", true)) "Movie" else item.type,
            catalogWorkKey = directory?.optString("workID")?.ifBlank { directory.optString("id") }?.takeIf(String::isNotBlank) ?: item.catalogWorkKey,
            name = directory?.optString("title")?.takeIf(String::isNotBlank) ?: item.name,
            overview = (presentation?.optString("overview") ?: "").ifBlank { item.overview },
            directoryKind = directory?.optString("kind") ?: "",
            parentIndexNumber = directory?.optInt("seasonNumber", item.parentIndexNumber) ?: item.parentIndexNumber,
            indexNumber = directory?.optInt("episodeNumber", item.indexNumber) ?: item.indexNumber,
            catalogSeasonNumbers = seasons?.let { array -> (0 until array.length()).map(array::optInt).filter { it >= 0 }.distinct().sorted() } ?: item.catalogSeasonNumbers,
            directoryContentVersion = directory?.optString("contentVersion") ?: "",
            posterUrl = artworkUrl(poster) ?: item.posterUrl,
            directoryPosterPreferred = (poster?.optBoolean("preferred") == true) || poster?.optString("source") == "emby",
            backdropUrl = artworkUrl(presentation?.optJSONObject("backdrop"), "Backdrop") ?: item.backdropUrl,
        )
    }
}
