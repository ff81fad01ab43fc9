/*
 * Fetches a disc index (playlist, stream URL, audio and subtitle tracks) from an HTTP index
 * service for playback sources that need one, and can ask that service to drop its cached index.
 * lookup builds a JSON body and sends it through execute. execute signs the request with the
 * session access token, a timestamp and a nonce, and runs the OkHttp call inside a suspending
 * coroutine. It then checks the response signature and item identity before handing back parsed
 * JSON. toDiscIndex turns a ready response into an EmbyDiscIndex; lookup wraps any failure in an
 * IllegalStateException, while invalidate ignores failures.
 */
package de.brasatra.hdsky.data

import android.net.Uri
import android.os.SystemClock
import android.util.Log

import de.brasatra.hdsky.model.EmbyDiscIndex
import de.brasatra.hdsky.model.EmbyDiscTrack
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyPlaybackSource
import de.brasatra.hdsky.model.EmbySession
import de.brasatra.hdsky.model.requiresDiscIndex

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONObject

/**
 * OkHttp does not retry failed connections, so a failed POST surfaces as an error. callTimeout of
 * 150 s caps the whole exchange, above the 140 s read timeout.
 */
internal class EmbyDiscIndexClient {
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(140, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .callTimeout(150, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .build()

    suspend fun lookup(
        session: EmbySession,
        item: EmbyMediaItem,
        source: EmbyPlaybackSource,
    ): EmbyDiscIndex? {
        // Returns null without any network call when requiresDiscIndex rejects the source or the
        // media source id is blank.
        if (!isDiscSource(item, source) || source.mediaSourceId.isBlank()) return null
        // The monotonic clock is used only to report elapsedMs in both log lines.
        val startedAt = SystemClock.elapsedRealtime()
        return withContext(Dispatchers.IO) {
            try {
                val first = execute(
                    session = session,
                    path = DISC_INDEX_PATH,
                    body = discIndexBody(item.id, source.mediaSourceId, session.userId),
                )
                // For a ready response, itemId and mediaSourceId must equal the requested ones; a
                // mismatch throws IllegalArgumentException, which the catch below handles.
                first.requireMatchingIdentity(item.id, source.mediaSourceId)
                val index = first.toDiscIndex()
                // Defaults to 0 when "disc" or the field is missing, so such responses count as an
                // old catalog.
                val catalogVersion = first.optJSONObject("disc")
                    ?.optInt("trackCatalogVersion", 0)
                    ?: 0
                // An index without tracks from an old catalog version is rebuilt once with "force";
                // if that request fails, the first index is kept.
                val resolved = if (index != null && index.tracks.isEmpty() && catalogVersion < 1) {
                    // getOrElse falls back only on an exception. If the forced response is valid
                    // but not ready, toDiscIndex returns null and resolved becomes null, not the
                    // first index.
                    runCatching {
                        val forced = execute(
                            session = session,
                            path = DISC_INDEX_PATH,
                            body = discIndexBody(item.id, source.mediaSourceId, session.userId)
                                .put("force", true),
                        )
                        forced.toDiscIndex()
                    }.onFailure { error ->
                        if (error is CancellationException) throw error
                    }.getOrElse { index }
                } else {
                    index
                }
                // Status and cached come from the first response even when the forced index
                // replaced it. Languages are deduplicated, so tracks eng, eng, ger log as
                // "eng,ger".
                Log.i(
                    LOG_TAG,
                    "lookup itemId=${item.id} mediaSourceId=${source.mediaSourceId} " +
                        "status=${first.optString("status", "unknown")} cached=${first.optBoolean("cached", false)} " +
                        "playlist=${resolved?.playlist ?: -1} stream=${!resolved?.streamUrl.isNullOrBlank()} " +
                        "tracks=${resolved?.tracks?.size ?: 0} languages=${resolved?.tracks.orEmpty()
                            .map { it.language }.distinct().joinToString(",")} elapsedMs=${SystemClock.elapsedRealtime() - startedAt}",
                )
                resolved
            } catch (error: Throwable) {
                // Cancellation is rethrown unchanged so it is never turned into a user-facing
                // error.
                if (error is CancellationException) throw error
                Log.w(
                    LOG_TAG,
                    "lookup failed itemId=${item.id} mediaSourceId=${source.mediaSourceId} " +
                        "error=${error.javaClass.simpleName} elapsedMs=${SystemClock.elapsedRealtime() - startedAt}",
                )
                // Picks the message detail. With no specific network exception, the regex pulls a
                // status from execute's message, e.g. "disc index HTTP 503" gives "HTTP 503".
                // Otherwise the exception class name is used, e.g. IllegalArgumentException for an
                // identity mismatch.
                val reason = when (error) {
                    is SocketTimeoutException -> "索引服务响应超时"
                    is ConnectException -> "无法连接索引服务"
                    is UnknownHostException -> "索引服务地址解析失败"
                    else -> Regex("HTTP [0-9]{3}").find(error.message.orEmpty())?.value
                        ?.let { "索引服务返回 $it" }
                        ?: "索引服务返回异常 (${error.javaClass.simpleName})"
                }
                // Every non-cancellation failure ends here, so callers see null only for non-disc
                // or non-ready results and an exception for errors.
                throw IllegalStateException("原盘索引失败：$reason，请重试或切换线路")
            }
        }
    }

    suspend fun invalidate(session: EmbySession, itemId: String, mediaSourceId: String) {
        // Blank ids skip the request; the response is not used, and runCatching discards any error
        // it throws.
        if (itemId.isBlank() || mediaSourceId.isBlank()) return
        withContext(Dispatchers.IO) {
            runCatching {
                execute(
                    session = session,
                    path = "/v1/disc-index/invalidate",
                    body = JSONObject()
                        .put("itemId", itemId)
                        .put("mediaSourceId", mediaSourceId)
                        .put("userId", session.userId),
                )
            }
        }
    }

    private suspend fun execute(
        session: EmbySession,
        path: String,
        body: JSONObject,
    ): JSONObject {
        // The body is serialized once so the signed bytes are exactly the bytes sent.
        val bytes = body.toString().toByteArray()
        val timestamp = Instant.now().epochSecond.toString()
        // UUID without dashes gives a 32-character hex nonce; the response must later be signed
        // against it.
        val nonce = UUID.randomUUID().toString().replace("-", "")
        // The signature covers access token, timestamp, nonce, path and body bytes, while the URL
        // is the current origin plus path.
        val request = Request.Builder()
            .url("$DISC_INDEX_ORIGIN$path")
            .header("Accept", "application/json")
            .header("User-Agent", "HDSkyTV/0.1.26")
            .header("X-HDSKY-Timestamp", timestamp)
            .header("X-HDSKY-Nonce", nonce)
            .header(
                "X-HDSKY-Signature",
                signDiscIndexRequest(
                    session.accessToken,
                    timestamp,
                    nonce,
                    path,
                    bytes,
                ),
            )
            .post(bytes.toRequestBody(JSON_MEDIA_TYPE))
            .build()
        // Cancelling the coroutine cancels the OkHttp call, and the isActive checks keep a
        // cancelled continuation from being resumed.
        return suspendCancellableCoroutine { continuation ->
            val call = client.newCall(request)
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, error: IOException) {
                    if (continuation.isActive) continuation.resumeWithException(error)
                }

                override fun onResponse(call: Call, response: Response) {
                    // HTTP errors, signature failures, JSON parse errors and identity mismatches
                    // all land in result and resume the caller as a failure.
                    val result = runCatching {
                        response.use {
                            if (!it.isSuccessful) error("disc index HTTP ${it.code}")
                            // A missing body becomes empty bytes, which still go through signature
                            // verification and then JSON parsing.
                            val responseBytes = it.body?.bytes() ?: ByteArray(0)
                            // The response is signed against the request nonce and the raw body.
                            val valid = verifyDiscIndexResponse(
                                session.accessToken,
                                nonce,
                                it.header("X-HDSKY-Timestamp").orEmpty(),
                                it.header("X-HDSKY-Nonce").orEmpty(),
                                it.header("X-HDSKY-Signature").orEmpty(),
                                responseBytes,
                            )
                            if (!valid) error("disc index response signature is invalid")
                            // Identity is checked against the ids in the request body, so both
                            // lookup and invalidate requests get this check.
                            JSONObject(responseBytes.toString(Charsets.UTF_8)).also { response ->
                                response.requireMatchingIdentity(
                                    expectedItemId = body.optString("itemId"),
                                    expectedMediaSourceId = body.optString("mediaSourceId"),
                                )
                            }
                        }
                    }
                    if (continuation.isActive) continuation.resumeWith(result)
                }
            })
        }
    }

    /**
     * Returns null unless schemaVersion is 1 and status equals "ready" ignoring case. The playlist
     * must also lie in 0..99999 and the stream path must pass the checks below.
     */
    internal fun JSONObject.toDiscIndex(): EmbyDiscIndex? {
        if (optInt("schemaVersion", -1) != 1 || !optString("status").equals("ready", true)) return null
        val disc = optJSONObject("disc") ?: return null
        val playlist = disc.optInt("playlist", -1)
        if (playlist !in 0 until 100000) return null
        // Accepts e.g. "/v1/disc-stream?token=abc" but rejects "/v1/disc-stream?token=" or any
        // path with a fragment; a rejected path makes the whole index null.
        val streamPath = disc.optString("streamPath")
            .takeIf { value ->
                value.startsWith("/v1/disc-stream?token=") && Uri.parse("$DISC_INDEX_ORIGIN$value").run {
                    val token = getQueryParameter("token")
                    !token.isNullOrBlank() && fragment == null
                }
            }
            ?: return null
        // Non-object entries are skipped. kind is trimmed and lowercased, so " Audio " counts as
        // audio. pid must fit the 13-bit MPEG transport stream range 0..8191.
        val tracks = buildList {
            val values = disc.optJSONArray("tracks")
            if (values != null) for (index in 0 until values.length()) {
                val track = values.optJSONObject(index) ?: continue
                val kind = track.optString("kind").trim().lowercase()
                val pid = track.optInt("pid", -1)
                if (kind !in setOf("audio", "subtitle") || pid !in 0 until 8192) continue
                add(
                    EmbyDiscTrack(
                        kind,
                        pid,
                        track.optInt("streamType", 0),
                        track.optString("codec"),
                        track.optString("language"),
                        track.optInt("channels", 0).coerceAtLeast(0),
                        track.optInt("sampleRate", 0).coerceAtLeast(0),
                        track.optBoolean("default", false),
                        track.optBoolean("forced", false),
                    ),
                )
            }
        }
        // Negative counts, durations and sizes are clamped to 0. cached comes from the top-level
        // object, not from "disc".
        return EmbyDiscIndex(
            playlist,
            disc.optInt("titleIndex", 0).coerceAtLeast(0),
            disc.optLong("durationMilliseconds", 0L).coerceAtLeast(0L),
            disc.optInt("chapterCount", 0).coerceAtLeast(0),
            disc.optInt("angleCount", 0).coerceAtLeast(0),
            optBoolean("cached", false),
            "$DISC_INDEX_ORIGIN$streamPath",
            disc.optLong("streamBytes", 0L).coerceAtLeast(0L),
            tracks,
        )
    }

    private fun JSONObject.requireMatchingIdentity(
        expectedItemId: String,
        expectedMediaSourceId: String,
    ) {
        // Only responses whose status is exactly "ready" are checked; any other status passes
        // through.
        if (optString("status") != "ready") return
        require(
            optString("itemId") == expectedItemId &&
                optString("mediaSourceId") == expectedMediaSourceId,
        ) { "disc index identity mismatch" }
    }

    private fun discIndexBody(
        itemId: String,
        mediaSourceId: String,
        userId: String,
    ) = JSONObject()
        .put("itemId", itemId)
        .put("mediaSourceId", mediaSourceId)
        .put("userId", userId)

    private fun isDiscSource(item: EmbyMediaItem, source: EmbyPlaybackSource) =
        requiresDiscIndex(item, source)

    private companion object {
        // A getter, so the address is read from EndpointSettings on each access and a changed
        // setting applies to the next request.
        val DISC_INDEX_ORIGIN: String get() = EndpointSettings.address("disc-index", "http://203.0.113.10:9876")
        const val DISC_INDEX_PATH = "/v1/disc-index"
        const val LOG_TAG = "EmbyDiscIndex"
        // Declares UTF-8, matching the bytes produced by toByteArray in execute.
        val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }
}
