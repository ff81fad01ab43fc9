/*
 * Serves a generated Blu-ray image over a local HTTP server and checks prepareNativeIso's disc
 * index, its seek points and chapter markers. The test then reads the transport stream through
 * NativeIsoDataSource from a mid-stream position and plays the main title with ExoPlayer until a
 * track appears. A second test shows that a server answering every request whole is refused.
 */
package de.brasatra.hdsky.media.iso

import android.content.Context
import android.net.Uri
import android.os.Looper
import androidx.media3.common.MimeTypes
import androidx.media3.datasource.DataSpec
import androidx.media3.exoplayer.ExoPlayer
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import de.brasatra.hdsky.model.EmbyDiscTrack
import de.brasatra.hdsky.model.EmbyPlayMethod
import de.brasatra.hdsky.model.EmbyPlaybackMarker
import de.brasatra.hdsky.model.EmbyPlaybackSource
import de.brasatra.hdsky.ui.screens.nativeIsoMediaSource
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NativeIsoReaderTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /** Serves the image like the media server's static stream: by ranges, with an ETag; or whole when ranges is false. */
    private fun serve(image: ByteArray, ranges: Boolean = true) = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val range = exchange.requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d+)-(\\d+)").find(it) }
            val from = if (ranges && range != null) range.groupValues[1].toInt() else 0
            // An end past the image is clamped, so asking for bytes 0-99999 of a 4096-byte image
            // returns 0-4095.
            val to = if (ranges && range != null) minOf(range.groupValues[2].toInt(), image.size - 1) else image.size - 1
            exchange.responseHeaders.add("ETag", "\"disc-1\"")
            if (ranges && range != null) exchange.responseHeaders.add("Content-Range", "bytes $from-$to/${image.size}")
            // 206 with Content-Range when a range was honoured, otherwise 200 with the full
            // length.
            exchange.sendResponseHeaders(if (ranges && range != null) 206 else 200, (to - from + 1).toLong())
            exchange.responseBody.use { it.write(image, from, to - from + 1) }
        }
        start()
    }

    private fun source(server: HttpServer) = EmbyPlaybackSource(
        url = "http://127.0.0.1:${server.address.port}/Videos/1/stream.iso?Static=true",
        playSessionId = "session", mediaSourceId = "1", method = EmbyPlayMethod.DIRECT_PLAY
    )

    @Test
    fun preparesTheMainTitleOfAServedDiscImageAndReadsItFromASeekPosition() {
        val disc = BluRayDiscImage()
        val server = serve(disc.image)
        try {
            val prepared = runBlocking { prepareNativeIso(context, source(server)) }
            val index = prepared.discIndex!!
            assertTrue(prepared.isNativeIso())
            assertEquals(0, index.playlist)
            assertEquals(3000L, index.durationMs)
            assertEquals(2 to 1, index.chapterCount to index.angleCount)
            assertEquals(listOf(EmbyDiscTrack("video", 0x1011, 0x1B, "h264", "", isDefault = true)), index.tracks)
            // The stream length counts only 188-byte TS packets, so the 4-byte M2TS headers are
            // left out.
            assertEquals(disc.clip.size / 192 * 188L, index.streamBytes)
            assertTrue(index.nativeCacheSafe)
            // Key frames once a second: the EP map's entry points as (ms, 192-byte offset) pairs, their
            // times no later than the frames' (the EP map drops the low bits of the clock).
            val points = index.nativeSeekPoints.toList().chunked(2)
            assertEquals(disc.entryPoints.map { it.second * 192L }, points.map { it[1] })
            disc.entryPoints.zip(points).forEach { (entry, point) ->
                assertEquals((entry.first - disc.entryPoints[0].first) / 90 - 3.0, point[0].toDouble(), 3.0)
            }
            assertEquals(EmbyPlaybackMarker("Chapter", 1000L, "第 2 章"), prepared.markers.last())

            // From the middle of a packet after the second entry point: the TS bytes of the clip from there on.
            val position = disc.entryPoints[1].second * 188L + 100
            val ts = ByteArrayOutputStream().apply {
                // Dropping each 4-byte header rebuilds the plain transport stream the data source
                // should return.
                for (at in 0 until disc.clip.size step 192) write(disc.clip, at + 4, 188)
            }.toByteArray()
            val dataSource = NativeIsoDataSource(context, prepared)
            val length = dataSource.open(DataSpec.Builder().setUri(Uri.parse(index.streamUrl)).setPosition(position).build())
            val read = ByteArrayOutputStream()
            val buffer = ByteArray(10_000)
            while (true) {
                val count = dataSource.read(buffer, 0, buffer.size)
                if (count < 0) break
                read.write(buffer, 0, count)
            }
            dataSource.close()
            // open reports the bytes remaining from the requested position to the end of the
            // stream.
            assertEquals(ts.size - position, length)
            assertArrayEquals(ts.copyOfRange(position.toInt(), ts.size), read.toByteArray())

            // The player takes the main title's stream through the Blu-ray TS extractors: its H.264 track.
            val player = ExoPlayer.Builder(context).build()
            player.setMediaSource(nativeIsoMediaSource(context, prepared, null, false, false, 0))
            player.prepare()
            val end = System.currentTimeMillis() + 20_000
            // The player's work resumes on the main looper, so the loop idles it until tracks
            // appear, an error is raised or 20 s pass.
            while (player.currentTracks.groups.isEmpty() && player.playerError == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            val formats = player.currentTracks.groups.map { it.getTrackFormat(0) }
            player.release()
            assertEquals(listOf(MimeTypes.VIDEO_H264), formats.map { it.sampleMimeType })
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun aServerThatIgnoresRangesIsRefused() {
        // ranges = false makes the server ignore Range headers and always return the whole image
        // with 200.
        val server = serve(ByteArray(4096), ranges = false)
        try {
            val error = assertThrows(IOException::class.java) { runBlocking { prepareNativeIso(context, source(server)) } }
            // The check only looks at the start of the error message.
            assertTrue(error.message!!.startsWith("线路不支持分段读取"))
        } finally {
            server.stop(0)
        }
    }
}
