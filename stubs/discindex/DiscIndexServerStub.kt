// A stand-in for the disc-index server, an outside service that no machine here has. It indexes the
// Blu-ray disc image of a media-server item and streams its main title as M2TS:
//   POST /v1/disc-index            {itemId, mediaSourceId, userId[, force]} -> the index of the longest playlist
//   POST /v1/disc-index/invalidate {itemId, mediaSourceId, userId}          -> forgets that index and its streams
//   GET  /v1/disc-stream?token=…                                            -> the playlist's clips as one M2TS
// Requests and responses are signed as the app signs and checks them: HMAC-SHA256 keyed with the user's
// media-server access token over "timestamp\nnonce\npath\n"+body (request) and "timestamp\nnonce\n"+body
// (response, echoing the request's nonce), in the X-HDSKY-Timestamp/-Nonce/-Signature headers, with a
// 90 s clock window. The media-server side comes in as two lookups: the access tokens of a user, and the
// disc image (an .iso file or a folder holding BDMV/) of an item's media source, null when it has none.
package stubs.discindex

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

class DiscIndexServerStub(
    private val tokensOfUser: (userId: String) -> List<String>,
    private val discImageOf: (itemId: String, mediaSourceId: String) -> File?,
    private val nowEpochSeconds: () -> Long = { Instant.now().epochSecond },
) : Closeable {
    private class Indexed(val index: JSONObject, val streamToken: String)
    private class Stream(val segments: List<DiscFile>)

    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val indexes = ConcurrentHashMap<String, Indexed>()
    private val streams = ConcurrentHashMap<String, Stream>()

    /** The address the app's "disc-index" setting points at. */
    val origin: String get() = "http://127.0.0.1:${http.address.port}"

    fun start(): DiscIndexServerStub {
        http.createContext("/v1/disc-index") { exchange -> signed(exchange, ::index) }
        http.createContext("/v1/disc-index/invalidate") { exchange -> signed(exchange, ::invalidate) }
        http.createContext("/v1/disc-stream") { exchange -> stream(exchange) }
        http.start()
        return this
    }

    override fun close() = http.stop(0)

    private fun index(body: JSONObject): Pair<Int, JSONObject> {
        val itemId = body.optString("itemId")
        val mediaSourceId = body.optString("mediaSourceId")
        val key = "$itemId/$mediaSourceId"
        val answer = JSONObject().put("schemaVersion", 1).put("itemId", itemId).put("mediaSourceId", mediaSourceId)
        val image = discImageOf(itemId, mediaSourceId) ?: return 404 to answer.put("status", "not_found")
        indexes[key]?.takeIf { !body.optBoolean("force", false) }?.let { cached ->
            return 200 to answer.put("status", "ready").put("cached", true).put("disc", cached.index)
        }
        // The main title is the longest playlist; an image that is no readable Blu-ray disc is refused.
        val (disc, main, segments) = runCatching {
            val disc = BluRayDisc.open(image)
            val main = disc.playlists.maxBy { it.durationMs }
            Triple(disc, main, disc.clipFiles(main))
        }.getOrNull() ?: return 422 to answer.put("status", "unsupported")
        indexes[key]?.let { streams.remove(it.streamToken) }
        val token = UUID.randomUUID().toString().replace("-", "")
        streams[token] = Stream(segments)
        val index = JSONObject()
            .put("playlist", main.number)
            .put("titleIndex", disc.playlists.indexOf(main))
            .put("durationMilliseconds", main.durationMs)
            .put("chapterCount", main.chapterCount)
            .put("angleCount", main.angleCount)
            .put("streamPath", "/v1/disc-stream?token=$token")
            .put("streamBytes", segments.sumOf { it.size })
            .put("trackCatalogVersion", 1)
            .put("tracks", JSONArray(main.tracks.mapIndexed { position, track ->
                JSONObject().put("kind", track.kind).put("pid", track.pid).put("streamType", track.streamType)
                    .put("codec", track.codec).put("language", track.language).put("channels", track.channels)
                    .put("sampleRate", track.sampleRate)
                    .put("default", main.tracks.indexOfFirst { it.kind == track.kind } == position)
                    .put("forced", false)
            }))
        indexes[key] = Indexed(index, token)
        return 200 to answer.put("status", "ready").put("cached", false).put("disc", index)
    }

    private fun invalidate(body: JSONObject): Pair<Int, JSONObject> {
        val itemId = body.optString("itemId")
        val mediaSourceId = body.optString("mediaSourceId")
        val removed = indexes.remove("$itemId/$mediaSourceId")
        removed?.let { streams.remove(it.streamToken) }
        return 200 to JSONObject().put("schemaVersion", 1).put("status", "invalidated")
            .put("itemId", itemId).put("mediaSourceId", mediaSourceId).put("removed", removed != null)
    }

    /** Checks the request's signature with the user's tokens, then signs the answer with the token that matched. */
    private fun signed(exchange: HttpExchange, handle: (JSONObject) -> Pair<Int, JSONObject>) {
        val path = exchange.requestURI.rawPath
        if (exchange.requestMethod != "POST" || path != exchange.httpContext.path) return plain(exchange, 404)
        val bytes = exchange.requestBody.readBytes()
        val timestamp = exchange.requestHeaders.getFirst("X-HDSKY-Timestamp").orEmpty()
        val nonce = exchange.requestHeaders.getFirst("X-HDSKY-Nonce").orEmpty()
        val signature = exchange.requestHeaders.getFirst("X-HDSKY-Signature").orEmpty().lowercase()
        val body = runCatching { JSONObject(bytes.toString(Charsets.UTF_8)) }.getOrNull() ?: return plain(exchange, 400)
        val fresh = timestamp.toLongOrNull()?.let { abs(nowEpochSeconds() - it) <= 90L } == true
        val token = tokensOfUser(body.optString("userId")).firstOrNull { token ->
            MessageDigest.isEqual(
                hmac(token, "$timestamp\n$nonce\n$path\n".toByteArray() + bytes).toByteArray(),
                signature.toByteArray(),
            )
        }
        if (!fresh || !Regex("[0-9a-f]{32}").matches(nonce) || token == null) return plain(exchange, 401)
        val (code, answer) = handle(body)
        val out = answer.toString().toByteArray(Charsets.UTF_8)
        val responseTimestamp = nowEpochSeconds().toString()
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.responseHeaders.set("X-HDSKY-Timestamp", responseTimestamp)
        exchange.responseHeaders.set("X-HDSKY-Nonce", nonce)
        exchange.responseHeaders.set("X-HDSKY-Signature", hmac(token, "$responseTimestamp\n$nonce\n".toByteArray() + out))
        exchange.sendResponseHeaders(code, out.size.toLong())
        exchange.responseBody.use { it.write(out) }
    }

    /** The title's clips back to back; one "bytes=a-b" range is honoured, HEAD gives the length only. */
    private fun stream(exchange: HttpExchange) {
        val token = exchange.requestURI.rawQuery.orEmpty().split('&')
            .firstOrNull { it.startsWith("token=") }?.substringAfter('=')
        val stream = token?.let { streams[it] } ?: return plain(exchange, 404)
        val total = stream.segments.sumOf { it.size }
        val range = Regex("bytes=(\\d+)-(\\d*)").matchEntire(exchange.requestHeaders.getFirst("Range").orEmpty())
        val first = range?.groupValues?.get(1)?.toLong() ?: 0L
        val last = range?.groupValues?.get(2)?.takeIf { it.isNotEmpty() }?.toLong()?.coerceAtMost(total - 1) ?: (total - 1)
        if (first > last) {
            exchange.responseHeaders.set("Content-Range", "bytes */$total")
            return plain(exchange, 416)
        }
        exchange.responseHeaders.set("Content-Type", "video/mp2t")
        exchange.responseHeaders.set("Accept-Ranges", "bytes")
        if (range != null) exchange.responseHeaders.set("Content-Range", "bytes $first-$last/$total")
        val length = last - first + 1
        if (exchange.requestMethod == "HEAD") {
            exchange.responseHeaders.set("Content-Length", length.toString())
            exchange.sendResponseHeaders(if (range != null) 206 else 200, -1)
            return exchange.close()
        }
        exchange.sendResponseHeaders(if (range != null) 206 else 200, length)
        exchange.responseBody.use { out ->
            var segmentStart = 0L
            for (segment in stream.segments) {
                val from = maxOf(first, segmentStart)
                val to = minOf(last + 1, segmentStart + segment.size)
                if (from < to) RandomAccessFile(segment.file, "r").use { raf ->
                    raf.seek(segment.offset + from - segmentStart)
                    val buffer = ByteArray(64 * 1024)
                    var left = to - from
                    while (left > 0) {
                        val read = raf.read(buffer, 0, minOf(buffer.size.toLong(), left).toInt())
                        if (read < 0) break
                        out.write(buffer, 0, read)
                        left -= read
                    }
                }
                segmentStart += segment.size
            }
        }
    }

    private fun plain(exchange: HttpExchange, code: Int) {
        exchange.sendResponseHeaders(code, -1)
        exchange.close()
    }

    private fun hmac(token: String, value: ByteArray): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(token.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        return mac.doFinal(value).joinToString("") { "%02x".format(it) }
    }
}
