package de.brasatra.hdsky.cast

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyMediaStreamInfo
import de.brasatra.hdsky.model.EmbyPlayMethod
import de.brasatra.hdsky.model.EmbyPlaybackSource
import java.time.Duration
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.dlna.DlnaRendererStub

@RunWith(RobolectricTestRunner::class)
class CastJobsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val item = EmbyMediaItem(id = "m1", name = "Sintel", type = "Movie", year = 2010, container = "mp4")
    private val source = EmbyPlaybackSource(
        url = "http://192.0.2.2:8096/emby/Videos/m1/stream.mp4?Static=true&api_key=tok",
        playSessionId = "ps1",
        mediaSourceId = "ms1",
        method = EmbyPlayMethod.DIRECT_PLAY,
        container = "mp4",
        streams = listOf(
            EmbyMediaStreamInfo(index = 0, type = "Video", codec = "h264"),
            EmbyMediaStreamInfo(index = 1, type = "Audio", codec = "aac", isDefault = true),
            EmbyMediaStreamInfo(index = 2, type = "Audio", codec = "ac3"),
            EmbyMediaStreamInfo(index = 3, type = "Subtitle", codec = "srt"),
        ),
    )

    @Test
    fun dlnaCastDiscoversLoadsPausesSeeksStopsAndLocalResumesAtTheRemotePosition() {
        DlnaRendererStub().start().use { renderer ->
            var handedOff = false
            var remote: Triple<Long, Long, Boolean>? = null
            var restored: Pair<Long, Boolean>? = null
            val controller = EmbyCastController(
                context,
                onHandoffToCast = { handedOff = true },
                onRemoteProgress = { position, duration, playing -> remote = Triple(position, duration, playing) },
                onRestoreLocal = { position, playing -> restored = position to playing },
            )
            val state = controller.uiState
            controller.updateLocalPlayback(item, source, 30_000L, 600_000L, true, -1, -1)
            controller.discoverDlnaDevices()
            waitFor { !state.value.dlnaDiscovering }
            val device = state.value.dlnaDevices.single { it.id == renderer.udn }
            assertEquals(renderer.friendlyName, device.name)

            controller.connectDlna(device)
            waitFor { state.value.connected && !state.value.loading }
            assertTrue(handedOff)
            assertEquals(source.url, renderer.uri)
            assertEquals("PLAYING", renderer.state)
            assertTrue(renderer.positionMs() >= 30_000L)

            controller.togglePlayback()
            waitFor { !state.value.isPlaying }
            assertEquals("PAUSED_PLAYBACK", renderer.state)
            controller.seekTo(120_000L)
            waitFor { renderer.positionMs() == 120_000L }
            waitFor { remote?.first == 120_000L && remote?.third == false && remote?.second == 600_000L }

            controller.stopAndDisconnect()
            waitFor { restored != null }
            assertEquals(120_000L to false, restored)
            assertEquals("STOPPED", renderer.state)
            assertNull(state.value.protocol)
            controller.release()
        }
    }

    @Test
    fun googleCastWithoutPlayServicesReportsItAndLeavesDlna() {
        val controller = EmbyCastController(context, {}, { _, _, _ -> }, { _, _ -> })
        controller.start()
        val state = controller.uiState.value
        assertTrue(state.googleCastChecked)
        assertFalse(state.sdkAvailable)
        // The SDK itself answers: with no Play Store on this host it reports SERVICE_INVALID.
        assertEquals("当前系统的 Google Play 服务无效，可使用 DLNA 投屏", state.googleCastMessage)
        controller.updateLocalPlayback(item, source, 0L, 600_000L, true, -1, -1)
        assertTrue(controller.uiState.value.mediaSupported)
        controller.release()
    }

    @Test
    fun castMediaIsSentDirectlyOnlyWhenTheReceiverCanPlayItElseAsServerHls() {
        val direct = prepareEmbyCastMedia(item, source).media!!
        assertEquals(EmbyCastTransport.DIRECT, direct.transport)
        assertEquals(source.url, direct.contentUrl)
        assertEquals("video/mp4", direct.contentType)
        assertEquals("2010 · 原画直投", direct.subtitle)

        val hls = prepareEmbyCastMedia(item, source, audioStreamIndex = 2, subtitleStreamIndex = 3).media!!
        assertEquals(EmbyCastTransport.HLS_COMPATIBILITY, hls.transport)
        assertEquals("application/x-mpegURL", hls.contentType)
        val url = hls.contentUrl.toHttpUrl()
        assertEquals("/emby/Videos/m1/master.m3u8", url.encodedPath)
        assertEquals("tok", url.queryParameter("api_key"))
        assertEquals("ms1", url.queryParameter("MediaSourceId"))
        assertEquals("2", url.queryParameter("AudioStreamIndex"))
        assertEquals("3", url.queryParameter("SubtitleStreamIndex"))
        assertNull(url.queryParameter("Static"))

        val mkv = prepareEmbyCastMedia(item.copy(container = "mkv"), source.copy(container = "mkv")).media!!
        assertEquals(EmbyCastTransport.HLS_COMPATIBILITY, mkv.transport)
        val iso = prepareEmbyCastMedia(item.copy(container = "iso", path = "/films/Sintel.iso"), source.copy(container = "iso"))
        assertNull(iso.media)
        assertEquals("原盘 ISO 暂不支持远程投屏，请使用本机播放", iso.error)
    }

    @Test
    fun ssdpAnswersAndDeviceDescriptionsAreRead() {
        val record = parseSsdpResponse(
            "HTTP/1.1 200 OK\r\ncache-control: max-age=1800\r\nLocation: http://192.0.2.9:49152/desc/root.xml\r\n" +
                "st: urn:schemas-upnp-org:device:MediaRenderer:1\r\nusn: uuid:tv-1::urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n",
        )!!
        assertEquals("http://192.0.2.9:49152/desc/root.xml", record.location)
        assertNull(parseSsdpResponse("NOTIFY * HTTP/1.1\r\nLOCATION: http://192.0.2.9/d.xml\r\n\r\n"))
        assertNull(parseSsdpResponse("HTTP/1.1 200 OK\r\nUSN: uuid:x\r\n\r\n"))

        // The renderer is embedded below a root device, and its control URL is relative.
        val xml = """<root xmlns="urn:schemas-upnp-org:device-1-0"><device>
            <deviceType>urn:schemas-upnp-org:device:MediaServer:1</deviceType><friendlyName>NAS</friendlyName><UDN>uuid:nas</UDN>
            <deviceList><device><deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>
            <friendlyName>Living room TV</friendlyName><manufacturer>ACME</manufacturer><modelName>X1</modelName>
            <serviceList><service><serviceType>urn:schemas-upnp-org:service:AVTransport:1</serviceType>
            <controlURL>ctl/avt</controlURL></service></serviceList></device></deviceList></device></root>"""
        val device = parseDlnaDescription(xml, record)!!
        assertEquals(DlnaDevice("uuid:tv-1", "Living room TV", "ACME", "X1", "http://192.0.2.9:49152/desc/ctl/avt"), device)
        assertNull(parseDlnaDescription(xml.replace("AVTransport", "RenderingControl"), record))
    }

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.nanoTime() + 20_000_000_000L
        while (!condition()) {
            check(System.nanoTime() < deadline) { "timed out" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }
}
