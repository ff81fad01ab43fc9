/*
 * Tests casting end to end and in parts. A Compose host places the cast button, the overlay and
 * the progress bar around a controller from rememberMedia3PlayerCastController, and drives a
 * DlnaRendererStub through select, pause, seek and disconnect. Other tests check Google Cast on a
 * host without Play services, how prepareEmbyCastMedia chooses between sending the stream
 * unchanged and an HLS URL from the server, and how SSDP replies and UPnP device descriptions are
 * parsed. The renderer's state is checked through waitFor, which advances the main looper between
 * checks.
 */
package de.brasatra.hdsky.cast

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.media3.exoplayer.ExoPlayer
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyPlaybackEvent
import de.brasatra.hdsky.model.EmbyPlaybackEventName
import de.brasatra.hdsky.model.EmbyMediaStreamInfo
import de.brasatra.hdsky.model.EmbyPlayMethod
import de.brasatra.hdsky.model.EmbyPlaybackSource
import de.brasatra.hdsky.ui.screens.CastAwarePlaybackProgress
import de.brasatra.hdsky.ui.screens.EmbyCastPlaybackOverlay
import de.brasatra.hdsky.ui.screens.EmbyCastRouteButton
import de.brasatra.hdsky.ui.screens.rememberMedia3PlayerCastController
import java.time.Duration
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.dlna.DlnaRendererStub

@RunWith(RobolectricTestRunner::class)
class CastJobsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A direct-play mp4 fixture: h264 video, aac audio marked default at index 1, a second audio
     * stream in ac3 at index 2 and an srt subtitle at index 3. Its URL carries Static=true and
     * api_key=tok, which the HLS case rewrites.
     */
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

    @get:Rule
    val compose = createComposeRule()

    @Test
    fun dlnaCastFromTheCastButtonPlaysPausesSeeksStopsAndLocalResumesAtTheRemotePosition() {
        // use closes the renderer stub even when an assertion fails.
        DlnaRendererStub().start().use { renderer ->
            val player = ExoPlayer.Builder(context).build()
            // Set by the controller's local-resume callback and passed back into the progress bar
            // when the content recomposes.
            var localPositionMs = 30_000L
            val events = mutableListOf<EmbyPlaybackEvent>()
            lateinit var controller: EmbyCastController
            // The player's cast controls, as the player surface places them.
            compose.setContent {
                // Starts 30,000 ms into a 600,000 ms item with a real ExoPlayer; events collects
                // every playback event the controller builds through the factory lambda.
                controller = rememberMedia3PlayerCastController(
                    context, item, source, 30_000L, 600_000L, true, player, events.isNotEmpty(), {},
                    { localPositionMs = it }, {}, {}, {},
                    { name, position, duration -> EmbyPlaybackEvent(item, source, name, position, duration) }, { events += it },
                )
                Column {
                    EmbyCastRouteButton(controller)
                    EmbyCastPlaybackOverlay(controller)
                    CastAwarePlaybackProgress(controller, localPositionMs, 600_000L, {}, {})
                }
            }
            compose.onNodeWithContentDescription("选择投屏设备").performClick()
            // Discovery goes over the network, so the test waits up to 20 s for the stub's name to
            // be listed.
            compose.waitUntil(20_000) { compose.onAllNodesWithText(renderer.friendlyName).fetchSemanticsNodes().isNotEmpty() }
            // Without Play services the dialog says so beside the DLNA list (E13).
            compose.onNodeWithText("当前系统的 Google Play 服务无效，可使用 DLNA 投屏").assertExists()
            compose.onNodeWithText(renderer.friendlyName).performClick()
            compose.waitUntil(20_000) { compose.onAllNodesWithText("正在投放至 ${renderer.friendlyName}").fetchSemanticsNodes().isNotEmpty() }
            // With direct play the renderer gets the source URL unchanged, plays it and starts at
            // or past the local 30 s position.
            assertEquals(source.url, renderer.uri)
            assertEquals("PLAYING", renderer.state)
            assertTrue(renderer.positionMs() >= 30_000L)

            // runOnIdle calls the controller on the UI thread once composition has settled.
            compose.runOnIdle { controller.togglePlayback() }
            waitFor { renderer.state == "PAUSED_PLAYBACK" }
            // Dragging the progress bar to a fifth of ten minutes seeks the renderer once the drag ends.
            compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(0.2f) }
            waitFor { renderer.positionMs() == 120_000L }
            // The seek also reaches the local side: its position becomes 120,000 ms, and the last
            // event is marked paused because playback was paused before the drag.
            waitFor { localPositionMs == 120_000L && events.last().isPaused }

            // 断开投屏 in the cast dialog: the local player takes over where the renderer stood.
            compose.onNodeWithContentDescription("管理投屏").performClick()
            compose.onNodeWithText("断开投屏").performClick()
            // The cast button's description comes back only after the cast session has ended.
            compose.waitUntil(20_000) { compose.onAllNodesWithContentDescription("选择投屏设备").fetchSemanticsNodes().isNotEmpty() }
            assertEquals("STOPPED", renderer.state)
            // The local player now stands at the renderer's last position, 120,000 ms, and the
            // last event reported is a SEEK.
            assertEquals(120_000L, player.currentPosition)
            assertEquals(EmbyPlaybackEventName.SEEK, events.last().name)
            player.release()
        }
    }

    @Test
    fun googleCastWithoutPlayServicesReportsItAndLeavesDlna() {
        // A bare controller with no-op callbacks, with no Compose host needed.
        val controller = EmbyCastController(context, {}, { _, _, _ -> }, { _, _ -> })
        controller.start()
        val state = controller.uiState.value
        assertTrue(state.googleCastChecked)
        assertFalse(state.sdkAvailable)
        // The SDK itself answers: with no Play Store on this host it reports SERVICE_INVALID.
        assertEquals("当前系统的 Google Play 服务无效，可使用 DLNA 投屏", state.googleCastMessage)
        // The mp4 direct-play source must count as castable even though Google Cast is
        // unavailable.
        controller.updateLocalPlayback(item, source, 0L, 600_000L, true, -1, -1)
        assertTrue(controller.uiState.value.mediaSupported)
        controller.release()
    }

    @Test
    fun castMediaIsSentDirectlyOnlyWhenTheReceiverCanPlayItElseAsServerHls() {
        // With default streams and an mp4 container the URL is sent unchanged, and the subtitle
        // shows the year and 原画直投.
        val direct = prepareEmbyCastMedia(item, source).media!!
        assertEquals(EmbyCastTransport.DIRECT, direct.transport)
        assertEquals(source.url, direct.contentUrl)
        assertEquals("video/mp4", direct.contentType)
        assertEquals("2010 · 原画直投", direct.subtitle)

        // Picking the non-default ac3 track and the subtitle switches to the server's HLS master
        // playlist: the same item path ending in master.m3u8, the token and media source kept,
        // both indexes passed and Static dropped.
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

        // An mkv container goes to HLS even with default streams.
        val mkv = prepareEmbyCastMedia(item.copy(container = "mkv"), source.copy(container = "mkv")).media!!
        assertEquals(EmbyCastTransport.HLS_COMPATIBILITY, mkv.transport)
        // An ISO disc image yields no media, only an error message.
        val iso = prepareEmbyCastMedia(item.copy(container = "iso", path = "/films/Sintel.iso"), source.copy(container = "iso"))
        assertNull(iso.media)
        assertEquals("原盘 ISO 暂不支持远程投屏，请使用本机播放", iso.error)
    }

    @Test
    fun ssdpAnswersAndDeviceDescriptionsAreRead() {
        // Header names match in any case: lower-case cache-control and st, mixed-case Location.
        val record = parseSsdpResponse(
            "HTTP/1.1 200 OK\r\ncache-control: max-age=1800\r\nLocation: http://192.0.2.9:49152/desc/root.xml\r\n" +
                "st: urn:schemas-upnp-org:device:MediaRenderer:1\r\nusn: uuid:tv-1::urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n",
        )!!
        assertEquals("http://192.0.2.9:49152/desc/root.xml", record.location)
        // Only search replies count: a NOTIFY is refused even with a location, and a 200 reply
        // without a LOCATION header is refused too.
        assertNull(parseSsdpResponse("NOTIFY * HTTP/1.1\r\nLOCATION: http://192.0.2.9/d.xml\r\n\r\n"))
        assertNull(parseSsdpResponse("HTTP/1.1 200 OK\r\nUSN: uuid:x\r\n\r\n"))

        // The renderer is embedded below a root device, and its control URL is relative.
        val xml = """<root xmlns="urn:schemas-upnp-org:device-1-0"><device>
            <deviceType>urn:schemas-upnp-org:device:MediaServer:1</deviceType><friendlyName>NAS</friendlyName><UDN>uuid:nas</UDN>
            <deviceList><device><deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>
            <friendlyName>Living room TV</friendlyName><manufacturer>ACME</manufacturer><modelName>X1</modelName>
            <serviceList><service><serviceType>urn:schemas-upnp-org:service:AVTransport:1</serviceType>
            <controlURL>ctl/avt</controlURL></service></serviceList></device></deviceList></device></root>"""
        // The device takes its id from the record's USN up to the double colon, uuid:tv-1, not
        // from the root's UDN, and the relative controlURL resolves against the description URL's
        // directory.
        val device = parseDlnaDescription(xml, record)!!
        assertEquals(DlnaDevice("uuid:tv-1", "Living room TV", "ACME", "X1", "http://192.0.2.9:49152/desc/ctl/avt"), device)
        // A renderer without an AVTransport service does not yield a device.
        assertNull(parseDlnaDescription(xml.replace("AVTransport", "RenderingControl"), record))
    }

    /**
     * Polls for up to 20 s (20,000,000,000 ns). Each round sleeps 20 ms of real time and advances
     * the main looper by 100 ms, so work posted to the main thread runs. Past the deadline, check
     * throws IllegalStateException with "timed out".
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.nanoTime() + 20_000_000_000L
        while (!condition()) {
            check(System.nanoTime() < deadline) { "timed out" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }
}
