package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyDevicePlaybackCapabilities
import de.brasatra.hdsky.model.EmbyPlayMethod
import de.brasatra.hdsky.model.EmbyPlaybackEvent
import de.brasatra.hdsky.model.EmbyPlaybackEventName
import de.brasatra.hdsky.model.EmbyRoute
import de.brasatra.hdsky.model.EmbySession
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.emby.EmbyStandIn

/** The video jobs (E1, E3, E5, E6, E7, E8, E9) through EmbyApi and EmbyPlaybackApi against the media-server stand-in. */
@RunWith(RobolectricTestRunner::class)
class EmbyVideoJobsTest {
    private val api = EmbyApi()
    private val server get() = standIn.baseUrl("emby.media-one.example")
    private fun signIn(): EmbySession = runBlocking { api.authenticate(server, "alice", "wonderland") }

    @Test
    fun signInKeepsTheDomainAllowListAndRefusesAWrongPassword() = runBlocking {
        // A trailing slash on the address is tolerated, and /emby is appended only once.
        val session = api.authenticate("$server/", "alice", "wonderland")
        assertEquals("$server/emby", session.serverUrl)
        assertEquals("a1b2c3d4e5f60718293a4b5c6d7e8f90", session.userId)
        assertTrue(session.accessToken.isNotBlank())
        try {
            // A wrong password throws EmbyApiException carrying the 401 status and the server's
            // own message.
            api.authenticate(server, "alice", "wrong"); fail()
        } catch (error: EmbyApiException) {
            assertEquals(401, error.statusCode)
            assertEquals("Invalid username or password entered.", error.message)
        }
        try {
            api.authenticate(standIn.baseUrl("127.0.0.1"), "alice", "wonderland"); fail()
        } catch (error: IllegalArgumentException) {
            assertEquals(EMBY_ALLOWED_DOMAIN_ERROR, error.message)
        }
    }

    @Test
    fun librariesSearchAndDetailsWithSeasonsAndEpisodes() = runBlocking {
        val session = signIn()
        // Sorted because the order of the libraries is not what is being tested.
        assertEquals(listOf("剧集", "电影", "音乐"), api.libraries(session).map { it.name }.sorted())
        assertEquals(setOf("mv-1", "mv-2", "mv-3", "mv-4", "mv-5", "mv-6"), api.libraryItems(session, "lib-movies").map { it.id }.toSet())
        assertEquals(setOf("mv-2", "mv-3"), api.search(session, "沙丘").map { it.id }.toSet())
        // Actor items include a series (sr-1) as well as movies.
        assertEquals(setOf("mv-1", "mv-4", "sr-1"), api.actorItems(session, "pe-1").map { it.id }.toSet())

        val movie = api.itemDetails(session, "mv-1")
        assertEquals(listOf("林远", "Anna Berg"), movie.cast.map { it.name })
        assertEquals(listOf("ms-1a", "ms-1b"), movie.catalogSources.map { it.id })
        // Each image URL is fetched and decoded, and a positive width shows a real image came
        // back.
        for (url in listOf(movie.posterUrl, movie.backdropUrl, movie.cast.first().imageUrl)) {
            val image = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { ImageIO.read(it.body!!.byteStream()) }
            assertTrue(url, image.width > 0)
        }
        val seasons = api.seriesDetails(session, "sr-1")
        // Seasons come back by index number, and episodes within a season in order.
        assertEquals(listOf(1, 2), seasons.map { it.indexNumber })
        assertEquals(listOf("上游", "渡口", "下游"), seasons[0].episodes.map { it.name })
        assertEquals(2, seasons[1].episodes[1].parentIndexNumber)
    }

    @Test
    fun playbackInfoChoosesTheStreamAndTheStreamServesByteRanges() = runBlocking {
        val session = signIn()
        val item = api.itemDetails(session, "mv-1")
        val playback = EmbyPlaybackApi()
        // Only AVC is declared as a video decoder, which still covers both versions of mv-1.
        val source = playback.prepare(session, item, capabilities = EmbyDevicePlaybackCapabilities(videoDecoders = setOf("video/avc")))
        // Both versions decode; the higher bitrate (the Remux file) leads, played directly from the static stream.
        assertEquals(listOf("ms-1b", "ms-1a"), source.variants.map { it.mediaSourceId })
        assertEquals(EmbyPlayMethod.DIRECT_PLAY, source.method)
        assertTrue(source.url, source.url.startsWith("$server/emby/Videos/mv-1/stream.mkv?Static=true&MediaSourceId=ms-1b"))
        // Markers keep the order in which the server returns them.
        assertEquals(listOf("IntroStart", "IntroEnd", "Chapter", "CreditsStart"), source.markers.map { it.type })

        // The range 100-199 is inclusive, so the 206 body must be exactly bytes 100 through 199 of
        // the file behind ms-1b.
        val bytes = OkHttpClient().newCall(Request.Builder().url(source.url).header("Range", "bytes=100-199").build()).execute().use {
            assertEquals(206, it.code)
            it.body!!.bytes()
        }
        assertEquals(File("stubs/emby/media/clip-b.mkv").readBytes().copyOfRange(100, 200).toList(), bytes.toList())

        // From the second recovery step the server's direct stream wins.
        val recovered = playback.prepare(session, item, recoveryStep = 2, loadMarkers = false)
        assertEquals(EmbyPlayMethod.DIRECT_STREAM, recovered.method)
        // The direct-stream URL uses the lowercase videos path and carries the token as api_key.
        assertTrue(recovered.url, recovered.url.startsWith("$server/emby/videos/mv-1/stream.") && "api_key=${session.accessToken}" in recovered.url)
    }

    @Test
    fun progressReportsFeedTheResumeListAndTheEndMarksPlayed() = runBlocking {
        val session = signIn()
        val playback = EmbyPlaybackApi()
        val item = api.itemDetails(session, "mv-4")
        val source = playback.prepare(session, item, loadMarkers = false)
        // Every event reports a duration of 1,200,000 ms (20 minutes).
        fun event(name: EmbyPlaybackEventName, positionMs: Long) = EmbyPlaybackEvent(item, source, name, positionMs, 1_200_000L)
        playback.report(session, event(EmbyPlaybackEventName.START, 0))
        playback.report(session, event(EmbyPlaybackEventName.TIME_UPDATE, 120_000))
        playback.report(session, event(EmbyPlaybackEventName.STOP, 120_000))
        // After start, update and stop at 120 s, the resume list holds mv-4 at 120,000 ms.
        assertEquals(listOf("mv-4" to 120_000L), api.resumeItems(session).map { it.item.id to it.positionMs })

        api.hideFromResume(session, "mv-4")
        assertTrue(api.resumeItems(session).isEmpty())

        // A new START puts a hidden item back on the resume list.
        playback.report(session, event(EmbyPlaybackEventName.START, 120_000))
        assertEquals(listOf("mv-4"), api.resumeItems(session).map { it.item.id })
        // Stopping at 1,150,000 of 1,200,000 ms (about 96 %) marks the item played and drops it
        // from resume.
        playback.report(session, event(EmbyPlaybackEventName.STOP, 1_150_000))
        assertTrue(api.itemDetails(session, "mv-4").isPlayed)
        assertTrue(api.resumeItems(session).isEmpty())
    }

    @Test
    fun favouriteAndPlayedFollowTheActions() = runBlocking {
        val session = signIn()
        api.setFavorite(session, "mv-2", true)
        assertEquals(listOf("mv-2"), api.favoriteItems(session).map { it.id })
        api.setFavorite(session, "mv-2", false)
        assertTrue(api.favoriteItems(session).isEmpty())
        // The played flag is checked on an episode, both setting and clearing it.
        api.setPlayed(session, "ep-1-1", true)
        assertTrue(api.itemDetails(session, "ep-1-1").isPlayed)
        api.setPlayed(session, "ep-1-1", false)
        assertFalse(api.itemDetails(session, "ep-1-1").isPlayed)
    }

    @Test
    fun routeLatencyAndAnExpiredToken() = runBlocking {
        val session = signIn()
        val route = EmbyRoute(session.serverUrl, "主线路", session.serverUrl)
        // A reachable route reports at least 1 ms of latency.
        assertTrue(EmbyRouteTester().test(session, route).latencyMs >= 1)
        try {
            // An invalid token surfaces as EmbyApiException with the server's message.
            EmbyRouteTester().test(session.copy(accessToken = "expired"), route); fail()
        } catch (error: EmbyApiException) {
            assertEquals("Access token is invalid or expired.", error.message)
        }
    }

    private companion object {
        /**
         * Started on first access and shared by every test in this class.
         */
        val standIn: EmbyStandIn by lazy { EmbyStandIn().start() }
    }
}
