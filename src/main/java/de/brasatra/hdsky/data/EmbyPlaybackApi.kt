/*
 * Sets up and tracks video playback against an Emby server over HTTP. prepare asks the server for
 * PlaybackInfo and turns each returned media source into a variant with a stream URL and play
 * method. It ranks those variants against the device capabilities and takes the top one, or a
 * fallback built from the item alone. It also fetches chapter markers and attaches them to every
 * ranked variant. report posts start, progress and stop events, and marks the item played when a
 * stop lands near the end. Every request goes through requestObject or post, which share one set
 * of auth headers and throw EmbyApiException on a non-success status, while the suspend entry
 * points move the blocking OkHttp calls onto Dispatchers.IO.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyDevicePlaybackCapabilities
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyPlayMethod
import de.brasatra.hdsky.model.EmbyPlaybackEvent
import de.brasatra.hdsky.model.EmbyPlaybackEventName
import de.brasatra.hdsky.model.EmbyPlaybackMarker
import de.brasatra.hdsky.model.EmbyPlaybackSource
import de.brasatra.hdsky.model.EmbyPlaybackVariant
import de.brasatra.hdsky.model.EmbySession
import de.brasatra.hdsky.model.sourceInformationLabel
import de.brasatra.hdsky.model.sourceLabelWithVersion

import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

/**
 * One client is shared by all calls; the default one retries on connection failures.
 */
class EmbyPlaybackApi(private val client: OkHttpClient = OkHttpClient.Builder().retryOnConnectionFailure(true).build()) {
    /**
     * A PlaybackInfo failure propagates to the caller, but a marker failure only yields an empty
     * marker list. Transcoding is never requested, so every variant is either direct play or
     * direct stream.
     */
    suspend fun prepare(
        session: EmbySession,
        item: EmbyMediaItem,
        recoveryStep: Int = 0,
        capabilities: EmbyDevicePlaybackCapabilities = EmbyDevicePlaybackCapabilities(),
        routeLatencyMs: Long = 0L,
        loadMarkers: Boolean = true,
    ): EmbyPlaybackSource = withContext(Dispatchers.IO) {
        // EnableDirectPlay depends on recoveryStep: steps 0 and 1 give "true", while step 2 and
        // above give "false", leaving the server to offer direct stream only. Blank values such as
        // an empty userId are dropped later by addQuery.
        val params = mutableMapOf(
            "UserId" to session.userId,
            "StartTimeTicks" to "0",
            "IsPlayback" to "true",
            "AutoOpenLiveStream" to "true",
            "EnableDirectPlay" to (recoveryStep < DIRECT_STREAM_RECOVERY_STEP).toString(),
            "EnableDirectStream" to "true",
            "EnableTranscoding" to "false",
        )
        val info = requestObject(session.endpoint("Items/${item.id}/PlaybackInfo").addQuery(params), session)
        val sources = info.optJSONArray("MediaSources") ?: JSONArray()
        // A random UUID stands in when the response has no PlaySessionId, so later reports still
        // carry a session id.
        val playSessionId = info.optString("PlaySessionId", UUID.randomUUID().toString())
        val rankedVariants = rankPlaybackVariants(
            variants = parseVariants(session, item, sources, playSessionId, recoveryStep),
            capabilities = capabilities,
        )
        // The fallback is used when the server returned no usable sources or ranking left nothing.
        // In that case the variants list passed on below stays empty.
        val variant = rankedVariants.firstOrNull() ?: fallbackVariant(session, item, playSessionId)
        val markers = if (loadMarkers) {
            runCatching { requestMarkers(session, item.id) }.getOrDefault(emptyList())
        } else {
            emptyList()
        }
        // Each ranked variant carries the same item, markers and session id as the chosen one, so
        // switching to another variant later keeps them.
        val rankedVariantsWithMarkers = rankedVariants.map { it.copy(item = item, markers = markers, playSessionId = playSessionId) }
        // Transcoding reasons are read from the first raw source, whichever variant was chosen;
        // with no sources an empty object is used and only the root-level reasons apply.
        EmbyPlaybackSource(
            variant.url,
            playSessionId,
            variant.mediaSourceId,
            variant.liveStreamId,
            variant.method,
            variant.container,
            variant.sourceBitrate,
            parseReasons(sources.optJSONObject(0) ?: JSONObject(), info),
            variant.streams,
            markers,
            rankedVariantsWithMarkers,
            variant.name,
            item.id,
            routeLatencyMs,
            variant.url,
            recoveryStep,
        )
    }

    /**
     * Any network or parse error becomes an empty list rather than an exception.
     */
    suspend fun loadPlaybackMarkers(session: EmbySession, itemId: String): List<EmbyPlaybackMarker> = withContext(Dispatchers.IO) {
        runCatching { requestMarkers(session, itemId) }.getOrDefault(emptyList())
    }

    /**
     * START and STOP have their own paths; every other event name, such as pause or track changes,
     * goes to the progress endpoint. A failed event post throws, but a failed played-mark does
     * not.
     */
    suspend fun report(session: EmbySession, event: EmbyPlaybackEvent) = withContext(Dispatchers.IO) {
        val body = playbackBody(event)
        val path = when (event.name) {
            EmbyPlaybackEventName.START -> "Sessions/Playing"
            EmbyPlaybackEventName.STOP -> "Sessions/Playing/Stopped"
            else -> "Sessions/Playing/Progress"
        }
        post(session.endpoint(path), session, body)
        // The played mark is only attempted after the stop report itself succeeded.
        if (event.name == EmbyPlaybackEventName.STOP && event.isFinished) {
            runCatching { post(session.endpoint("Users/${session.userId}/PlayedItems/${event.item.id}"), session, JSONObject()) }
        }
    }

    /**
     * Builds the JSON body shared by all three report endpoints.
     */
    private fun playbackBody(event: EmbyPlaybackEvent): JSONObject = JSONObject().apply {
        put("QueueableMediaTypes", JSONArray().put("Video"))
        put("CanSeek", true)
        put("ItemId", event.item.id)
        put("MediaSourceId", event.source.mediaSourceId)
        put("PlaySessionId", event.source.playSessionId)
        // Negative positions are clamped to zero first; for example, 1,500 ms becomes 15,000,000
        // ticks.
        put("PositionTicks", event.positionMs.coerceAtLeast(0) * TICKS_PER_MILLISECOND)
        put("IsPaused", event.isPaused)
        put("IsMuted", false)
        put("PlayMethod", event.source.method.wireName)
        put("PlaybackRate", event.playbackRate)
        if (event.source.liveStreamId.isNotBlank()) put("LiveStreamId", event.source.liveStreamId)
        if (event.audioStreamIndex >= 0) put("AudioStreamIndex", event.audioStreamIndex)
        // A negative index means no stream. On a subtitle track change the index is sent even when
        // it is negative, so switching subtitles off still reaches the server.
        if (event.subtitleStreamIndex >= 0 || event.name == EmbyPlaybackEventName.SUBTITLE_TRACK_CHANGE) {
            put("SubtitleStreamIndex", event.subtitleStreamIndex)
        }
        // EventName is only sent with progress-type events, since start and stop are already told
        // apart by their paths.
        if (event.name !in setOf(EmbyPlaybackEventName.START, EmbyPlaybackEventName.STOP)) {
            put("EventName", event.name.wireName)
        }
    }

    // Counts as watched at 90% of the duration or within the last 45 seconds.
    private val EmbyPlaybackEvent.isFinished: Boolean
        get() = durationMs > 0 && (positionMs >= durationMs * 0.9 || durationMs - positionMs <= 45_000)

    /**
     * Entries that are not JSON objects are skipped. SupportsDirectPlay defaults to true only when
     * the source has no DirectStreamUrl. Fields missing from a source fall back to the item's
     * path, container and video type.
     */
    private fun parseVariants(session: EmbySession, item: EmbyMediaItem, sources: JSONArray, playSessionId: String, recoveryStep: Int): List<EmbyPlaybackVariant> = buildList {
        for (i in 0 until sources.length()) {
            val source = sources.optJSONObject(i) ?: continue
            val directApi = source.optString("DirectStreamUrl").takeIf { it.isNotBlank() }
            val directUrl = directApi?.let { authenticatedUrl(session, it) }
            val staticUrl = staticStreamUrl(session, item, source, playSessionId)
            val (url, method) = selectPlaybackUrl(
                recoveryStep = recoveryStep,
                supportsDirectPlay = source.optBoolean("SupportsDirectPlay", directUrl == null),
                directPlayUrl = staticUrl,
                directStreamUrl = directUrl,
            )
            val mediaSourceId = source.optString("Id")
            val liveStreamId = source.optString("LiveStreamId")
            val sourceLabel = sourceInformationLabel(
                streams = parseEmbyStreams(source.optJSONArray("MediaStreams")),
                fallback = "${source.optString("Name")} ${source.optString("Path", item.path)} ${source.optString("VideoType", item.videoType)}",
            )
            val sourcePath = source.optString("Path").ifBlank { item.path }
            // Without a Name, the last path segment is used, e.g. "/media/film.mkv" gives
            // "film.mkv".
            val sourceName = source.optString("Name").ifBlank { source.optString("Path", item.path).substringAfterLast('/') }
            val container = source.optString("Container", item.container)
            val sourceBitrate = source.optInt("Bitrate", 0)
            val streams = parseEmbyStreams(source.optJSONArray("MediaStreams"))
            add(EmbyPlaybackVariant(url, mediaSourceId, liveStreamId, method, sourceLabel, container, sourceBitrate, streams, sourceName, sourcePath))
        }
    }

    /**
     * An empty JSONObject stands in for the source, so the static URL uses the item's own
     * container and path and an empty source id.
     */
    private fun fallbackVariant(session: EmbySession, item: EmbyMediaItem, playSessionId: String): EmbyPlaybackVariant = EmbyPlaybackVariant(
        url = staticStreamUrl(session, item, JSONObject(), playSessionId),
        mediaSourceId = "",
        method = EmbyPlayMethod.DIRECT_PLAY,
        name = sourceLabelWithVersion(
            item.sourceInfoLabel.ifBlank { sourceInformationLabel(emptyList(), "${item.path} ${item.name}") },
            "${item.path} ${item.name} ${item.videoType}",
        ),
        container = item.container,
        description = item.path.substringAfterLast('/'),
        sourcePath = item.path,
    )

    /**
     * A source-level array wins over the root one, even when it is empty. Blank entries are
     * dropped.
     */
    private fun parseReasons(source: JSONObject, root: JSONObject): List<String> {
        val reasons = source.optJSONArray("TranscodingReasons") ?: root.optJSONArray("TranscodingReasons") ?: return emptyList()
        return buildList {
            for (i in 0 until reasons.length()) reasons.optString(i).takeIf { it.isNotBlank() }?.let(::add)
        }
    }

    /**
     * Chapters come from the user item endpoint with Fields=Chapters. MarkerType falls back to the
     * chapter name, and a chapter with neither is skipped.
     */
    private fun requestMarkers(session: EmbySession, itemId: String): List<EmbyPlaybackMarker> {
        val item = requestObject(
            session.endpoint("Users/${session.userId}/Items/$itemId").addQuery(mapOf("Fields" to "Chapters")),
            session,
        )
        val chapters = item.optJSONArray("Chapters") ?: return emptyList()
        return buildList {
            for (i in 0 until chapters.length()) {
                val chapter = chapters.optJSONObject(i) ?: continue
                val name = chapter.optString("Name")
                val type = chapter.optString("MarkerType", name)
                if (type.isBlank()) continue
                add(
                    EmbyPlaybackMarker(
                        type = type,
                        startMs = chapter.optLong("StartPositionTicks") / TICKS_PER_MILLISECOND,
                        name = name,
                        imageUrl = session.endpoint("Items/$itemId/Images/Chapter/$i").addQuery(
                            mapOf(
                                "api_key" to session.accessToken,
                                "maxWidth" to "480",
                            ),
                        ),
                    ),
                )
            }
        }
    }

    /**
     * Source fields take precedence over the item's; missing ones fall back to the item.
     */
    private fun staticStreamUrl(session: EmbySession, item: EmbyMediaItem, source: JSONObject, playSessionId: String): String = embyStaticPlaybackUrl(
        session = session,
        itemId = item.id,
        sourceId = source.optString("Id"),
        playSessionId = playSessionId,
        container = source.optString("Container", item.container),
        path = source.optString("Path", item.path),
    )

    /**
     * The response is closed by use. An empty or unparseable body on success yields an empty
     * JSONObject, which callers read as having no fields.
     */
    private fun requestObject(url: String, session: EmbySession): JSONObject {
        val request = requestBuilder(url, session).get().build()
        client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw EmbyApiException("${response.code})", response.code)
            return runCatching { JSONObject(body) }.getOrDefault(JSONObject())
        }
    }

    /**
     * The response body is ignored; only the status code matters.
     */
    private fun post(url: String, session: EmbySession, body: JSONObject) {
        val request = requestBuilder(url, session).post(body.toString().toRequestBody(JSON_MEDIA_TYPE)).build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw EmbyApiException("Emby 播放状态同步失败 (${response.code})", response.code)
        }
    }

    /**
     * The token is sent twice, in the X-Emby-Authorization value and in X-Emby-Token.
     */
    private fun requestBuilder(url: String, session: EmbySession): Request.Builder = Request.Builder()
        .url(url)
        .header("Accept", "application/json")
        .header("User-Agent", "HDSkyAndroid/0.1.0")
        .header("X-Emby-Authorization", authorizationHeader(session))
        .header("X-Emby-Token", session.accessToken)

    private fun authorizationHeader(session: EmbySession): String = "MediaBrowser Client=\"HDSky\", Device=\"Android\", " +
        "DeviceId=\"${session.deviceId}\", Version=\"0.1.0\", Token=\"${session.accessToken}\""

    private fun authenticatedUrl(session: EmbySession, rawUrl: String): String {
        val absolute = when {
            rawUrl.startsWith("http://") || rawUrl.startsWith("https://") -> rawUrl
            rawUrl.trimStart('/').startsWith("emby/", ignoreCase = true) ->
                session.serverUrl.substringBeforeLast("/emby") + "/" + rawUrl.trimStart('/')
            else -> session.serverUrl + "/" + rawUrl.trimStart('/')
        }
        return if (absolute.toHttpUrl().queryParameter("api_key").isNullOrBlank()) {
            absolute.addQuery(mapOf("api_key" to session.accessToken))
        } else {
            absolute
        }
    }

    /**
     * Parameters with blank values are left out, and existing query parameters are kept.
     */
    private fun String.addQuery(parameters: Map<String, String>): String {
        val builder = toHttpUrl().newBuilder()
        parameters.filterValues { it.isNotBlank() }.forEach { (name, value) -> builder.addQueryParameter(name, value) }
        return builder.build().toString()
    }

    private fun EmbySession.endpoint(path: String): String = "${serverUrl.trimEnd('/')}/${path.trimStart('/')}"

    private companion object {
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
        /**
         * One millisecond is 10,000 ticks, used both ways: ms to ticks for reports, ticks to ms
         * for markers.
         */
        private const val TICKS_PER_MILLISECOND = 10_000L
        /**
         * Recovery steps at or above this value turn direct play off in prepare.
         */
        private const val DIRECT_STREAM_RECOVERY_STEP = 2
    }
}
