/*
 * Detects disc images and Blu-ray folders from container names and paths, to decide when a disc
 * index is needed and when a source streams a raw ISO.
 */
package de.brasatra.hdsky.model

fun requiresDiscIndex(item: EmbyMediaItem, source: EmbyPlaybackSource): Boolean =
    listOf(item.container, item.videoType, source.container).any(::isEmbyDiscContainer) ||
        listOf(item.path, source.originUrl, source.url).any(::isEmbyDiscPath)

fun isEmbyDiscContainer(value: String): Boolean {
    // Only the first comma-separated value counts, so "iso,mkv" matches while "mkv,iso" does not.
    val normalized = value.substringBefore(',').trim().trimStart('.').lowercase()
    return normalized in setOf("iso", "blurayiso", "bluray", "bdmv")
}

fun isEmbyDiscPath(value: String): Boolean {
    val path = value.substringBefore('?').substringBefore('#').replace('\\', '/').lowercase()
    return path.endsWith(".iso") || path.endsWith("/bdmv") || path.contains("/bdmv/")
}

fun isRawIsoPlayback(source: EmbyPlaybackSource): Boolean {
    val value = source.url.substringBefore('?').substringBefore('#').lowercase()
    // && binds before ||, so a URL ending in .iso always matches; otherwise the URL must not end
    // in .mkv, .mp4, .ts or .m3u8, and the container must be iso or blurayiso.
    return value.endsWith(".iso") ||
        !(value.endsWith(".mkv") || value.endsWith(".mp4") || value.endsWith(".ts") || value.endsWith(".m3u8")) &&
        source.container.lowercase() in setOf("iso", "blurayiso")
}
