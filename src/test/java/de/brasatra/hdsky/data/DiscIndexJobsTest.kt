/*
 * Tests EmbyDiscIndexClient against a DiscIndexServerStub. It covers indexing a sample ISO,
 * streaming its main title, the cache and its invalidation, refusals, and the rules for signatures
 * and the clock window. start builds the stub with a token list per user, a disc image per item
 * and a clock that can be skewed. It also points the client at the stub through a system property
 * that stop clears, so each test calls start before its first lookup.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyPlayMethod
import de.brasatra.hdsky.model.EmbyPlaybackSource
import de.brasatra.hdsky.model.EmbySession
import java.io.File
import java.time.Instant
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.discindex.DiscIndexServerStub

@RunWith(RobolectricTestRunner::class)
class DiscIndexJobsTest {
    private val session = EmbySession("http://127.0.0.1:8096", "user-token", "u1", "alice", "dev1")
    /**
     * Relative to the test's working directory.
     */
    private val discImage = File("stubs/discindex/sample-disc.iso")
    private val isoItem = EmbyMediaItem(id = "iso1", name = "Sample disc", type = "Movie", container = "iso", path = "/discs/sample.iso")
    private val isoSource = EmbyPlaybackSource(url = "http://127.0.0.1:8096/Videos/iso1/stream.iso", playSessionId = "p", mediaSourceId = "s1", method = EmbyPlayMethod.DIRECT_PLAY, container = "iso")
    private var server: DiscIndexServerStub? = null

    /**
     * The stub accepts user u1 with either of two tokens, the second being this session's. Only
     * item iso1 has an image, and clockSkewSeconds shifts the stub's clock against this JVM's.
     */
    private fun start(clockSkewSeconds: Long = 0L): DiscIndexServerStub = DiscIndexServerStub(
        tokensOfUser = { userId -> if (userId == "u1") listOf("other-device-token", "user-token") else emptyList() },
        discImageOf = { itemId, _ -> discImage.takeIf { itemId == "iso1" } },
        nowEpochSeconds = { Instant.now().epochSecond + clockSkewSeconds },
    ).start().also {
        server = it
        System.setProperty("hdsky.endpoint.disc-index", it.origin)
    }

    @After
    fun stop() {
        server?.close()
        System.clearProperty("hdsky.endpoint.disc-index")
    }

    @Test
    fun discImageIsIndexedAndItsMainTitleStreamsAsM2ts() = runBlocking {
        start()
        val index = EmbyDiscIndexClient().lookup(session, isoItem, isoSource)!!
        assertEquals(0, index.playlist)
        assertEquals(2_000L, index.durationMs)
        assertEquals(2, index.chapterCount)
        assertEquals(1, index.angleCount)
        // The first lookup builds the index, so cached is false; the next identical lookup must be
        // served from the cache.
        assertFalse(index.cached)
        assertEquals(listOf("audio:4352:ac3:eng:2:48000:true"), index.tracks.map {
            "${it.kind}:${it.pid}:${it.codec}:${it.language}:${it.channels}:${it.sampleRate}:${it.isDefault}"
        })
        val bytes = OkHttpClient().newCall(Request.Builder().url(index.streamUrl).build()).execute().use { it.body!!.bytes() }
        assertEquals(index.streamBytes, bytes.size.toLong())
        // M2TS packets are 192 bytes, each a 4-byte header followed by the 0x47 transport-stream
        // sync byte, so byte 4 of the first packet must be 0x47.
        assertEquals(0x47, bytes[4].toInt())
        assertTrue(EmbyDiscIndexClient().lookup(session, isoItem, isoSource)!!.cached)

        EmbyDiscIndexClient().invalidate(session, "iso1", "s1")
        val rebuilt = EmbyDiscIndexClient().lookup(session, isoItem, isoSource)!!
        assertFalse(rebuilt.cached)
        // Once the index is invalidated and rebuilt, the old stream URL answers 404.
        val old = OkHttpClient().newCall(Request.Builder().url(index.streamUrl).build()).execute().use { it.code }
        assertEquals(404, old)
    }

    @Test
    fun itemsWithoutADiscImageAreRefused() = runBlocking {
        start()
        // Not a disc at all: no request is made.
        val mkv = isoItem.copy(id = "f1", container = "mkv", path = "/films/f1.mkv")
        assertNull(EmbyDiscIndexClient().lookup(session, mkv, isoSource.copy(url = "http://127.0.0.1:8096/Videos/f1/stream.mkv", container = "mkv")))
        // Marked as a disc, but the server finds no image for it.
        val message = runCatching { EmbyDiscIndexClient().lookup(session, isoItem.copy(id = "iso2"), isoSource) }.exceptionOrNull()?.message
        // iso2 is marked as a disc, but discImageOf finds nothing for it; the failure comes back
        // as an exception whose message carries the HTTP 404.
        assertEquals("原盘索引失败：索引服务返回 HTTP 404，请重试或切换线路", message)
    }

    @Test
    fun signaturesAreKeyedWithTheUsersTokenAndResponsesOutsideTheClockWindowAreRejected() {
        runBlocking {
            start()
            // The token "stolen" is not among u1's tokens, so the stub answers 401.
            val stranger = session.copy(accessToken = "stolen")
            val refused = runCatching { EmbyDiscIndexClient().lookup(stranger, isoItem, isoSource) }.exceptionOrNull()
            assertEquals("原盘索引失败：索引服务返回 HTTP 401，请重试或切换线路", refused?.message)
            // Two clocks 120 s apart are outside the 90 s window on either side.
            server?.close()
            // Restarting with a 120 s skew also points the endpoint property at the new stub.
            start(clockSkewSeconds = 120L)
            val late = runCatching { EmbyDiscIndexClient().lookup(session, isoItem, isoSource) }.exceptionOrNull()
            assertEquals("原盘索引失败：索引服务返回 HTTP 401，请重试或切换线路", late?.message)
        }

        // The fixed body, nonce and time make the signatures below come out the same on every run.
        val body = """{"status":"ready"}""".toByteArray()
        val nonce = "0123456789abcdef0123456789abcdef"
        val now = 1_700_000_000L
        // Requests sign timestamp, nonce, path and body; responses the same without the path.
        assertEquals(
            "b025587e01289a23aaa8e398deff72b3174b0be01296fba26fb49585560d2b53",
            signDiscIndexRequest("k", "$now", nonce, "/v1/disc-index", body),
        )
        val signed = "94fd585aba2691d7cb0b378207fa24b9f193b267bfcc59a90ddb90e2e8ead3fb"
        // Case in the hex digits is ignored, and the window includes its edges: 90 s either side
        // passes, 91 s fails.
        assertTrue(verifyDiscIndexResponse("k", nonce, "$now", nonce, signed.uppercase(), body, now + 90))
        assertTrue(verifyDiscIndexResponse("k", nonce, "$now", nonce, signed, body, now - 90))
        assertFalse(verifyDiscIndexResponse("k", nonce, "$now", nonce, signed, body, now + 91))
        assertFalse(verifyDiscIndexResponse("k", nonce, "$now", nonce, signed, body, now - 91))
        // The first nonce is the one the request sent. A response with a different nonce fails,
        // and so do a body one byte longer and a different key.
        assertFalse(verifyDiscIndexResponse("k", nonce.reversed(), "$now", nonce, signed, body, now))
        assertFalse(verifyDiscIndexResponse("k", nonce, "$now", nonce, signed, body + ' '.code.toByte(), now))
        assertFalse(verifyDiscIndexResponse("other", nonce, "$now", nonce, signed, body, now))
    }
}
