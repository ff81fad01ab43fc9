/*
 * Bundles what is needed to play one media source: URL, session and source ids, play method,
 * streams, markers, variants, timing, recovery and disc settings. Only url, playSessionId,
 * mediaSourceId and method lack defaults, and the getters below derive per-type stream views from
 * streams.
 */
package de.brasatra.hdsky.model

data class EmbyPlaybackSource(
    val url: String,
    val playSessionId: String,
    val mediaSourceId: String,
    val liveStreamId: String = "",
    val method: EmbyPlayMethod,
    val container: String = "",
    val sourceBitrate: Int = 0,
    val transcodingReasons: List<String> = emptyList(),
    val streams: List<EmbyMediaStreamInfo> = emptyList(),
    val markers: List<EmbyPlaybackMarker> = emptyList(),
    val variants: List<EmbyPlaybackVariant> = emptyList(),
    val selectedVariantName: String = "",
    val itemId: String = "",
    /** Observed latency of this route. */
    val routeLatencyMs: Long = 0L,
    val originUrl: String = "",
    /** Number of recovery attempts already spent. */
    val recoveryStep: Int = 0,
    /** Elapsed-realtime timestamp at which playback was requested. */
    val playbackRequestedAtElapsedMs: Long = 0L,
    /** Time spent preparing the source. */
    val sourcePreparationMs: Long = 0L,
    /** Null when no disc index is available. */
    val discIndex: EmbyDiscIndex? = null,
    val discIndexFallbackAttempted: Boolean = false,
    val discPlaybackMode: EmbyDiscPlaybackMode = EmbyDiscPlaybackMode.FAST_TITLE,
    val sourcePath: String = "",
    val directPassThrough: Boolean = false,
) {
    /**
     * Matches the type case-insensitively and yields the first video stream, or null when there is
     * none.
     */
    val videoStream: EmbyMediaStreamInfo?
        get() = streams.firstOrNull { it.type.equals("Video", ignoreCase = true) }

    /**
     * Recomputed on each access and keeps stream order, so it is empty when no stream has type
     * audio in any casing.
     */
    val audioStreams: List<EmbyMediaStreamInfo>
        get() = streams.filter { it.type.equals("Audio", ignoreCase = true) }

    /**
     * Uses the same case-insensitive filter as audio, so "subtitle" and "SUBTITLE" both match.
     */
    val subtitleStreams: List<EmbyMediaStreamInfo>
        get() = streams.filter { it.type.equals("Subtitle", ignoreCase = true) }
}
