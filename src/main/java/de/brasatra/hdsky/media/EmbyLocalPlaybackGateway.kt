/*
 * Runs a loopback HTTP server that hands out per-source URLs and answers each request by reading
 * that source through the playback cache. register stores a Route under a random token and returns
 * a URL carrying that token. A single accept thread passes each connection to a pooled thread,
 * where handle parses the request, resolves the token, checks method and Range, opens a DataSource
 * at the requested offset, writes headers and streams the body. The routes map and the closed flag
 * are shared by all threads, and close stops accepting, clears routes and ends streams in
 * progress.
 */
package de.brasatra.hdsky.media

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSourceException
import androidx.media3.datasource.DataSpec
import java.io.BufferedReader
import java.io.Closeable
import java.io.IOException
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Serves registered media sources over a small HTTP server bound to the loopback
 * interface, answering GET/HEAD and single byte-range requests by reading through
 * the shared playback cache.
 */
internal class EmbyLocalPlaybackGateway(
    private val context: Context,
    private val configuredSizeMb: Int,
) : Closeable {
    /**
     * knownLength is -1 when unknown and is only trusted when positive.
     */
    private data class Route(
        val sourceUrl: String,
        val cacheKey: String,
        val contentType: String,
        val knownLength: Long,
    )

    /**
     * A null endInclusive means an open-ended request such as "bytes=500-".
     */
    private data class ByteRange(
        val start: Long,
        val endInclusive: Long?,
    )

    /**
     * The closed flag is read by register, acceptLoop and stream, and close flips it once.
     */
    private val closed = AtomicBoolean(false)
    /**
     * Maps token to route. Entries are never removed individually, only cleared by close.
     */
    private val routes = ConcurrentHashMap<String, Route>()
    private val acceptExecutor = singleThreadExecutor("emby-local-gateway")
    /**
     * Each accepted connection gets its own daemon thread, and the pool is unbounded.
     */
    private val connectionExecutor = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "emby-local-range").apply { isDaemon = true }
    }
    /**
     * Port 0 lets the system choose a free port, with a backlog of 16, on loopback only. If
     * binding fails, server stays null and every register call returns null.
     */
    private val server = runCatching {
        ServerSocket(0, 16, InetAddress.getByName("127.0.0.1")).also { bound ->
            acceptExecutor.execute { acceptLoop(bound) }
        }
    }.onFailure { error ->
        Log.w(TAG, "unable to start local playback gateway", error)
    }.getOrNull()

    /**
     * Returns null if the server never started, the gateway is closed, or the URL is blank. The
     * token is a UUID without hyphens, so it is 32 hex characters.
     */
    fun register(sourceUrl: String, contentType: String, knownLength: Long = -1L): String? {
        val bound = server ?: return null
        if (closed.get() || sourceUrl.isBlank()) return null
        val token = UUID.randomUUID().toString().replace("-", "")
        routes[token] = Route(
            sourceUrl = sourceUrl,
            cacheKey = EmbyPlaybackCache.cacheKey(sourceUrl),
            contentType = contentType,
            knownLength = knownLength,
        )
        return "http://127.0.0.1:${bound.localPort}/media/$token"
    }

    /**
     * accept blocks until a connection arrives. When close shuts the socket, accept throws, and
     * the closed check ends the loop instead of logging.
     */
    private fun acceptLoop(bound: ServerSocket) {
        while (!closed.get()) {
            try {
                val socket = bound.accept()
                connectionExecutor.execute { handle(socket) }
            } catch (error: SocketException) {
                if (closed.get()) return
                Log.w(TAG, "local playback gateway accept failed")
            } catch (error: IOException) {
                if (closed.get()) return
                Log.w(TAG, "local playback gateway accept failed", error)
            }
        }
    }

    /**
     * socket.use closes the client on every path, including early returns.
     */
    private fun handle(socket: Socket) {
        socket.use { client ->
            try {
                // A client that sends nothing for 30 seconds hits a timeout IOException, which is
                // dropped silently.
                client.soTimeout = SOCKET_TIMEOUT_MS
                // ISO-8859-1 maps each byte to one char, so header bytes pass through unchanged.
                val reader = client.getInputStream().bufferedReader(Charsets.ISO_8859_1)
                val requestLine = reader.readLine() ?: return@use
                // "GET /media/abc HTTP/1.1" splits into three parts. A line without a target is
                // closed with no response.
                val requestParts = requestLine.split(' ', limit = 3)
                if (requestParts.size < 2) return@use
                val method = requestParts[0].uppercase(Locale.ROOT)
                val requestTarget = requestParts[1]
                val headers = readHeaders(reader)
                // The token is the last path segment, with the query ignored: "/media/abc?x=1"
                // gives "abc".
                val token = Uri.parse(requestTarget).path.orEmpty().substringAfterLast('/')
                val route = routes[token]
                if (route == null) {
                    val output = client.getOutputStream()
                    writeResponse(output, 404, mapOf("Content-Length" to "0"))
                    return@use
                }
                // The route is looked up first, so an unknown token gets 404 even when the method
                // is not allowed.
                if (method != "GET" && method != "HEAD") {
                    val output = client.getOutputStream()
                    writeResponse(
                        output,
                        405,
                        mapOf("Content-Length" to "0", "Allow" to "GET, HEAD"),
                    )
                    return@use
                }

                val requestedRange = headers.entries
                    .firstOrNull { it.key.equals("range", ignoreCase = true) }
                    ?.value
                    ?.let(::parseRange)
                val hasRangeHeader = headers.keys.any { it.equals("range", ignoreCase = true) }
                // A Range header that parseRange rejects (several ranges, a suffix form like
                // "bytes=-500", or non-numeric values) gets 416.
                if (hasRangeHeader && requestedRange == null) {
                    val output = client.getOutputStream()
                    writeResponse(output, 416, mapOf("Content-Length" to "0"))
                    return@use
                }

                val start = requestedRange?.start ?: 0L
                // "bytes=100-199" gives 100 bytes. An open-ended or missing range leaves the
                // length unset.
                val explicitLength = requestedRange?.endInclusive?.let { end -> (end - start + 1).coerceAtLeast(0L) } ?: C.LENGTH_UNSET.toLong()
                // Open-ended requests are checked against a fixed probe window for the cache log.
                val readaheadLength = if (explicitLength > 0L) explicitLength else CACHE_LOG_PROBE_BYTES
                // cachedBefore only feeds the log line and does not change how the request is
                // served.
                val cachedBefore = EmbyPlaybackCache.cachedLength(route.sourceUrl, start, readaheadLength)
                val status = when {
                    cachedBefore >= readaheadLength -> "HIT"
                    cachedBefore > 0L -> "PARTIAL"
                    else -> "MISS"
                }
                Log.d(TAG, "range start=$start length=$explicitLength cache=$status cached=$cachedBefore")

                // Read through the shared playback cache, keyed by the route's cache key.
                val dataSource = EmbyPlaybackCache.dataSourceFactory(context, configuredSizeMb).createDataSource()
                val spec = DataSpec.Builder()
                    .setUri(Uri.parse(route.sourceUrl))
                    .setKey(route.cacheKey)
                    .setPosition(start)
                    .setLength(explicitLength)
                    .setFlags(DataSpec.FLAG_ALLOW_CACHE_FRAGMENTATION)
                    .build()
                try {
                    val opened = try {
                        dataSource.open(spec)
                    } catch (error: IOException) {
                        // The 416 or 502 header is written here, and rethrowing closes the data
                        // source and ends in the silent IOException catch.
                        val failStatus = if (DataSourceException.isCausedByPositionOutOfRange(error)) 416 else 502
                        writeResponse(client.getOutputStream(), failStatus, mapOf("Content-Length" to "0"))
                        throw error
                    }
                    val upstreamHeaders = dataSource.responseHeaders
                    // The total length comes first from the registered length, then from an
                    // upstream Content-Range total, then from the cache.
                    val totalLength = route.knownLength.takeIf { it > 0L }
                        ?: totalLengthFrom(upstreamHeaders)
                        ?: EmbyPlaybackCache.cachedContentLength(route.sourceUrl)
                    // Uses the length returned by open when it is known. Otherwise it uses total
                    // minus start, so a total of 1000 and a start of 400 give 600. If neither is
                    // positive, Content-Length is left out.
                    val responseLength = opened.takeIf { it >= 0L }
                        ?: totalLength.let { it - start }.takeIf { it > 0L }
                    val output = client.getOutputStream()
                    // 206 is sent only for a Range header that parsed successfully.
                    val statusCode = if (requestedRange != null) 206 else 200
                    val headers = linkedMapOf(
                        "Accept-Ranges" to "bytes",
                        "Content-Type" to (headerValue(upstreamHeaders, "Content-Type") ?: route.contentType),
                        "Connection" to "close",
                        "Cache-Control" to "no-store",
                    )
                    responseLength?.let { headers["Content-Length"] = it.toString() }
                    if (requestedRange != null) {
                        // With start 400 and length 600, end is 999, giving "bytes 400-999/1000".
                        val end = responseLength?.let { start + it - 1 } ?: requestedRange.endInclusive ?: start
                        // "*" marks an unknown total size.
                        val entityLength = totalLength.takeIf { it > 0L }?.toString() ?: "*"
                        headers["Content-Range"] = "bytes $start-$end/$entityLength"
                    }
                    writeResponse(output, statusCode, headers)
                    // HEAD receives the same headers but no body.
                    if (method == "GET") stream(dataSource, output)
                    output.flush()
                } catch (error: Throwable) {
                    // Closes the source on failure before rethrowing, and the success path closes
                    // it below.
                    runCatching { dataSource.close() }
                    throw error
                }
                runCatching { dataSource.close() }
            } catch (error: SocketException) {
                // Connection failures are not logged.
            } catch (error: IOException) {
                // I/O failures are not logged.
            } catch (error: Throwable) {
                Log.w(TAG, "local playback request failed", error)
            }
        }
    }

    /**
     * Reads until a blank line or end of stream. Lines with no colon, or a colon first, are
     * skipped. Names are case-sensitive keys, so a later duplicate replaces an earlier one with
     * the same spelling.
     */
    private fun readHeaders(reader: BufferedReader): Map<String, String> {
        val result = linkedMapOf<String, String>()
        while (true) {
            val line = reader.readLine() ?: break
            if (line.isEmpty()) break
            val colon = line.indexOf(':')
            if (colon > 0) {
                result[line.substring(0, colon).trim()] = line.substring(colon + 1).trim()
            }
        }
        return result
    }

    /**
     * Copies until end of input. If close runs mid-stream, the loop stops after the current chunk.
     */
    private fun stream(dataSource: DataSource, output: OutputStream) {
        val buffer = ByteArray(STREAM_BUFFER_BYTES)
        while (!closed.get()) {
            val read = dataSource.read(buffer, 0, buffer.size)
            if (read == C.RESULT_END_OF_INPUT) break
            if (read > 0) output.write(buffer, 0, read)
        }
    }

    /**
     * Writes only the status line and headers, and bodies follow separately. Any status not listed
     * is labelled "Bad Gateway", which covers the 502 path.
     */
    private fun writeResponse(output: OutputStream, status: Int, headers: Map<String, String>) {
        val reason = when (status) {
            200 -> "OK"
            206 -> "Partial Content"
            404 -> "Not Found"
            405 -> "Method Not Allowed"
            416 -> "Range Not Satisfiable"
            else -> "Bad Gateway"
        }
        val response = buildString {
            append("HTTP/1.1 ").append(status).append(' ').append(reason).append("\r\n")
            headers.forEach { (key, value) -> append(key).append(": ").append(value).append("\r\n") }
            append("\r\n")
        }
        output.write(response.toByteArray(Charsets.ISO_8859_1))
    }

    /**
     * "bytes=100-199" gives (100, 199) and "bytes=100-" gives (100, null). "bytes=200-100" raises
     * the end to the start, giving (200, 200). A missing "bytes=" prefix is tolerated.
     */
    private fun parseRange(value: String): ByteRange? {
        val range = value.trim().removePrefix("bytes=").trim()
        if (range.contains(',')) return null
        val hyphen = range.indexOf('-')
        if (hyphen <= 0) return null
        val start = range.substring(0, hyphen).toLongOrNull() ?: return null
        val end = range.substring(hyphen + 1).toLongOrNull()
        return ByteRange(start.coerceAtLeast(0L), end?.coerceAtLeast(start))
    }

    /**
     * Matches the header name ignoring case and returns the first value of the first match.
     */
    private fun headerValue(headers: Map<String, List<String>>, name: String): String? =
        headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value?.firstOrNull()

    /**
     * "bytes 0-99/1000" gives 1000. A "*" total, a missing slash or a non-positive total gives
     * null.
     */
    private fun totalLengthFrom(headers: Map<String, List<String>>): Long? {
        val contentRange = headerValue(headers, "Content-Range") ?: return null
        return contentRange.substringAfterLast('/', "*").toLongOrNull()?.takeIf { it > 0L }
    }

    override fun close() {
        // compareAndSet makes repeated calls return immediately.
        if (!closed.compareAndSet(false, true)) return
        routes.clear()
        // Closing the server socket unblocks accept, and shutdownNow interrupts the worker
        // threads.
        runCatching { server?.close() }
        acceptExecutor.shutdownNow()
        connectionExecutor.shutdownNow()
    }

    private companion object {
        const val TAG = "EmbyLocalGateway"
        const val SOCKET_TIMEOUT_MS = 30_000
        const val STREAM_BUFFER_BYTES = 64 * 1024
        const val CACHE_LOG_PROBE_BYTES = 64L * 1024L

        /**
         * Daemon threads do not keep the process alive.
         */
        fun singleThreadExecutor(name: String): ExecutorService =
            Executors.newSingleThreadExecutor { runnable ->
                Thread(runnable, name).apply { isDaemon = true }
            }
    }
}
