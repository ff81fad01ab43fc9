/*
 * Decides how an Emby playback source is handed to a cast device. Disc images and URLs that cannot
 * be parsed return an error result. Otherwise the source URL is sent as-is when no subtitle and no
 * non-default audio track is chosen and the container and codecs fit. In every other case a
 * rewritten HLS transcoding URL is built. The chosen transport then sets the content type and the
 * subtitle text of the resulting spec.
 */
package de.brasatra.hdsky.cast

import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyPlaybackSource
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

private const val hlsContentType = "application/x-mpegURL"
private const val maxCastBitrate = 40_000_000

fun prepareEmbyCastMedia(
    item: EmbyMediaItem,
    source: EmbyPlaybackSource,
    audioStreamIndex: Int = -1,
    subtitleStreamIndex: Int = -1
): EmbyCastMediaPreparation {
    // The disc check runs first, so ISO sources never reach URL parsing or stream selection.
    if (isDiscImageForCast(item, source)) {
        return EmbyCastMediaPreparation(error = "原盘 ISO 暂不支持远程投屏，请使用本机播放")
    }
    val sourceUrl = source.url.toHttpUrlOrNull()
        ?: return EmbyCastMediaPreparation(error = "当前播放地址无法交给投屏设备")
    // An index that matches no stream, including the default -1, gives null, which counts as
    // keeping the default audio.
    val selectedAudio = source.audioStreams.firstOrNull { it.index == audioStreamIndex }
    // Direct play is only tried when no subtitle is requested and the audio is the default; for
    // example, subtitleStreamIndex 2 forces HLS even for an mp4/h264 source.
    val direct = if (subtitleStreamIndex < 0 && (selectedAudio == null || selectedAudio.isDefault)) {
        source.directCastContentType(sourceUrl)
    } else null
    // A null content type, meaning an unsupported container or codec, falls back to HLS.
    val transport = direct?.let { EmbyCastTransport.DIRECT } ?: EmbyCastTransport.HLS_COMPATIBILITY
    val contentUrl = if (transport == EmbyCastTransport.DIRECT) sourceUrl
    else buildCastHlsUrl(sourceUrl, item, source, audioStreamIndex, subtitleStreamIndex)
    return EmbyCastMediaPreparation(
        EmbyCastMediaSpec(
            contentUrl = contentUrl.toString(),
            contentType = direct ?: hlsContentType,
            title = item.name,
            subtitle = castSubtitle(item, transport),
            posterUrl = item.backdropUrl.ifBlank { item.posterUrl },
            transport = transport
        )
    )
}

/**
 * Returns a MIME type when the source can play unchanged, or null otherwise. Only the first
 * comma-separated container name counts, so "mp4,m4v" is checked as "mp4".
 */
private fun EmbyPlaybackSource.directCastContentType(url: HttpUrl): String? {
    if (url.encodedPath.endsWith(".m3u8", ignoreCase = true)) return hlsContentType
    val video = videoStream?.codec.orEmpty().lowercase()
    // The audio codec comes from the default stream, else the first stream, else an empty string.
    val audio = audioStreams.firstOrNull { it.isDefault }?.codec
        ?: audioStreams.firstOrNull()?.codec.orEmpty()
    return when (container.substringBefore(',').trim().lowercase()) {
        "mp4", "m4v", "mov" -> "video/mp4".takeIf { isCastAvc(video) && isCastMp4Audio(audio) }
        "webm" -> "video/webm".takeIf { isCastWebmVideo(video) && isCastWebmAudio(audio) }
        "mp3" -> "audio/mpeg"
        "m4a" -> "audio/mp4"
        "aac" -> "audio/mp4"
        else -> null
    }
}

/**
 * A blank codec is treated as compatible, so a source with no codec information still qualifies
 * for direct play.
 */
private fun isCastAvc(value: String) = value.isBlank() || value in setOf("h264", "avc", "avc1")
private fun isCastMp4Audio(value: String) = value.isBlank() || value in setOf("aac", "mp3")
private fun isCastWebmVideo(value: String) = value.isBlank() || value in setOf("vp8", "vp9")
private fun isCastWebmAudio(value: String) = value.isBlank() || value in setOf("opus", "vorbis")

private fun buildCastHlsUrl(
    sourceUrl: HttpUrl,
    item: EmbyMediaItem,
    source: EmbyPlaybackSource,
    audioStreamIndex: Int,
    subtitleStreamIndex: Int
): HttpUrl {
    // Keeps any path prefix before "/Videos/", matched case-insensitively. For example,
    // "/emby/Videos/1/stream" becomes "/emby/Videos/<id>/master.m3u8". Without that segment the
    // prefix is empty.
    val rootPath = sourceUrl.encodedPath.indexOf("/Videos/", ignoreCase = true)
        .takeIf { it >= 0 }
        ?.let { sourceUrl.encodedPath.substring(0, it) }
        .orEmpty()
    return sourceUrl.newBuilder()
        .encodedPath("$rootPath/Videos/${item.id}/master.m3u8")
        .query(null)
        .apply {
            sourceUrl.queryParameter("api_key")?.takeIf { it.isNotBlank() }?.let {
                addQueryParameter("api_key", it)
            }
            source.mediaSourceId.takeIf { it.isNotBlank() }?.let { addQueryParameter("MediaSourceId", it) }
            source.playSessionId.takeIf { it.isNotBlank() }?.let { addQueryParameter("PlaySessionId", it) }
            // Requests h264 video, aac audio, stereo and a bitrate cap of 40,000,000.
            addQueryParameter("VideoCodec", "h264")
            addQueryParameter("AudioCodec", "aac")
            addQueryParameter("MaxStreamingBitrate", maxCastBitrate.toString())
            addQueryParameter("TranscodingMaxAudioChannels", "2")
            addQueryParameter("EnableAutoStreamCopy", "true")
            if (audioStreamIndex >= 0) addQueryParameter("AudioStreamIndex", audioStreamIndex.toString())
            // Unlike the audio index, the subtitle index is always sent, as -1 when none is
            // chosen.
            addQueryParameter("SubtitleStreamIndex", subtitleStreamIndex.toString())
            addQueryParameter("SubtitleMethod", "Encode")
        }
        .build()
}

/**
 * Joins a non-blank series name, a positive year and the transport label with " · ".
 */
private fun castSubtitle(item: EmbyMediaItem, transport: EmbyCastTransport): String = buildList {
    item.seriesName?.takeIf(String::isNotBlank)?.let(::add)
    item.year?.takeIf { it > 0 }?.let { add(it.toString()) }
    add(if (transport == EmbyCastTransport.DIRECT) "原画直投" else "HLS 兼容投屏")
}.joinToString(" · ")

/**
 * Any discIndex marks a disc. Otherwise the lowercased fields are checked for ".iso" or a
 * standalone "iso" token, so a videoType of "ISO" matches but "isolated" does not.
 */
private fun isDiscImageForCast(item: EmbyMediaItem, source: EmbyPlaybackSource): Boolean {
    if (source.discIndex != null) return true
    val searchable = listOf(item.container, item.videoType, item.path, source.container)
        .joinToString(" ")
        .lowercase()
    return ".iso" in searchable || "iso" in searchable.split(Regex("[^a-z0-9]+"))
}
