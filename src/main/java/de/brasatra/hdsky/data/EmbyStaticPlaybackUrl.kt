/*
 * Builds an Emby Videos/{itemId}/stream URL with Static=true for one media source, picking the
 * extension from the path or container and appending the session's access token.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbySession
import okhttp3.HttpUrl.Companion.toHttpUrl

fun embyStaticPlaybackUrl(
    session: EmbySession,
    itemId: String,
    sourceId: String,
    playSessionId: String,
    container: String,
    path: String,
): String {
    val cleanPath = path.substringBefore('?')
    // The query string is cut first, so movie.iso?x=1 still counts as ISO, and ISO then requires a
    // non-blank source ID.
    val needsNativeIso = cleanPath.endsWith(".iso", ignoreCase = true) ||
        container.lowercase() in setOf("iso", "blurayiso")
    require(!needsNativeIso || sourceId.isNotBlank()) {
        "ISO 缺少当前选定片源 ID，请刷新影片详情"
    }
    val extension = when {
        needsNativeIso -> ".iso"
        // Container MKV gives stream.mkv, while a value with other characters or longer than eight
        // gives a bare stream.
        container.matches(Regex("[A-Za-z0-9]{1,8}")) -> ".${container.lowercase()}"
        else -> ""
    }
    return session.serverUrl.trimEnd('/').toHttpUrl().newBuilder()
        .addPathSegment("Videos")
        .addPathSegment(itemId)
        .addPathSegment("stream$extension")
        .addQueryParameter("Static", "true")
        .addQueryParameter("MediaSourceId", sourceId)
        .addQueryParameter("PlaySessionId", playSessionId)
        .addQueryParameter("api_key", session.accessToken)
        .build()
        .toString()
}
