package de.brasatra.hdsky.ui

import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Looper
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.ByteArrayDataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import androidx.media3.datasource.cache.SimpleCache
import androidx.test.core.app.ApplicationProvider
import de.brasatra.hdsky.data.EmbyMetadataFallback
import de.brasatra.hdsky.offMain
import de.brasatra.hdsky.data.EmbySilverDropDailyLimit
import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.media.ConfigurableLruCacheEvictor
import de.brasatra.hdsky.media.EmbyLocalPlaybackGateway
import de.brasatra.hdsky.media.EmbyPlaybackCache
import de.brasatra.hdsky.model.EmbySilverDropClaimRequest
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.ui.screens.EMBY_SILVER_DROP_COUNT
import de.brasatra.hdsky.ui.screens.EMBY_SILVER_DROP_WINDOW_MS
import de.brasatra.hdsky.ui.screens.buildEmbySilverDropSchedule
import de.brasatra.hdsky.signInAs
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.emby.EmbyStandIn
import stubs.portal.PortalStub
import stubs.portal.SILVER_DROPS_A_DAY
import stubs.portal.SILVER_DROP_AMOUNT

/** The media extras E15, E18 and E20 through EmbyViewModel and the app's data classes, and the silver drop's daily limit, against the stand-ins (E19 itself in EmbyPlayerJobsTest). */
@RunWith(RobolectricTestRunner::class)
class EmbyMediaExtrasJobsTest {
    /**
     * Field initialisers run in declaration order, so the portal URL is in the system property
     * before the view model below is built.
     */
    private val portal = PortalStub().start().also { System.setProperty("hdsky.endpoint.portal", it.url) }
    /**
     * Every line the portal logs lands in this list, and portalSignIn hands the list to signInAs.
     */
    private val printed = mutableListOf<String>().also { list -> portal.log = { list += it } }
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val emby = EmbyStandIn().start()
    private val server = emby.baseUrl("emby.media-one.example")
    /**
     * This is a var so the backup test can build a second view model over cleared preferences.
     */
    private var vm = EmbyViewModel(app)
    /**
     * A getter rather than a stored value, so each read sees the latest state the view model has
     * emitted.
     */
    private val state: EmbyUiState get() = vm.state.value

    @After
    fun stop() {
        // The session ends before both servers stop, so logout can still reach them.
        vm.logout()
        emby.stop()
        portal.close()
    }

    /**
     * Polls for up to 20 s of wall-clock time and idles the main looper on each pass, so posted
     * state updates are applied. The 20 ms sleep lets background threads advance, and a failure
     * message carries the last state seen.
     */
    private fun await(what: String, condition: (EmbyUiState) -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition(state)) {
            shadowOf(Looper.getMainLooper()).idle()
            if (System.currentTimeMillis() > end) fail("$what: $state")
            Thread.sleep(20)
        }
    }

    /**
     * The default uid matches the 10001 that the cloud-sync tests pass to syncCloud.
     */
    private fun portalSignIn(uid: String = "10001"): PortalApi = PortalApi(app).also { api ->
        runBlocking {
            api.signInAs(uid, printed)
        }
    }

    private fun signedIn() {
        vm.setServerUrl(server)
        vm.setUsername("alice")
        vm.setPassword("wonderland")
        vm.login()
        // loggedIn alone can turn true before any library has items, so the wait also needs a
        // non-empty section and loading finished.
        await("libraries") { it.loggedIn && it.librarySections.any { section -> section.items.isNotEmpty() } && !it.loading }
    }

    /**
     * Returns the status and body; the Range header is set only when given, and the status is read
     * before the body stream is consumed.
     */
    private fun download(url: String, range: String? = null): Pair<Int, ByteArray> =
        (URL(url).openConnection() as HttpURLConnection).run {
            range?.let { setRequestProperty("Range", it) }
            responseCode to inputStream.use { it.readBytes() }
        }

    @Test
    fun e15SettingsAreBackedUpAndRestoredOnAFreshInstallForTheSamePortalAccount() {
        // The portal account must be signed in before syncCloud, or the sync is refused, as the
        // next test shows.
        portalSignIn()
        vm.syncCloud(10001)
        signedIn()
        val secondPort = emby.start().port
        vm.addRoute("备用", "http://emby.media-one.example:$secondPort")
        await("route added") { it.routes.size == 2 }
        vm.backupCloud()
        // A positive update time and finished loading are both required, so the wait ends only
        // after the upload really completed.
        await("backed up") { it.cloudBackupAvailable && it.cloudBackupUpdatedAtMs > 0 && !it.cloudBackupLoading }

        // A fresh install: the app's data is gone, the portal account is the same.
        app.getSharedPreferences("emby_preferences", Context.MODE_PRIVATE).edit().clear().commit()
        // The preferences are cleared first, so the new view model starts signed out, and the
        // assertion confirms it.
        vm = EmbyViewModel(app)
        assertFalse(state.loggedIn)
        // Only the portal account links the fresh state to the backup; syncing must restore the
        // sign-in, the libraries and both routes.
        vm.syncCloud(10001)
        await("restored") { it.loggedIn && it.librarySections.any { section -> section.items.isNotEmpty() } && !it.loading }
        assertEquals("alice", state.userName)
        assertEquals(2, state.routes.size)
        assertTrue(state.routes.any { it.name == "备用" })
    }

    @Test
    fun e15ASyncThatThePortalRefusesIsShownNotThrown() {
        // No portal sign-in precedes this call, so the refusal must arrive as an error in the
        // state.
        vm.syncCloud(10001)
        await("refusal shown") { it.error == "请先使用 HDSky UID 登录" }
    }

    @Test
    fun e18MissingArtworkComesFromThePortalUnlessSwitchedOff() {
        val portalApi = portalSignIn()
        // The portal must report its metadata service as configured, or resolve could return
        // nothing for reasons unrelated to the switch.
        assertTrue(runBlocking { portalApi.get("/api/portal/media-metadata/status") }.getBoolean("configured"))
        signedIn()
        vm.selectLibrary(state.libraries.first { it.name == "电影" })
        await("movies") { it.items.any { item -> item.id == "mv-4" } && !it.loading }
        val movie = state.items.first { it.id == "mv-4" }

        // The lookup waits until the screen has been still for a while.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // With the switch off, resolve returns null even for a work the portal knows.
        EmbyMetadataFallback.preferences(app).edit().putBoolean("enabled", false).commit()
        assertNull(offMain { EmbyMetadataFallback.resolve(app, movie) })
        EmbyMetadataFallback.preferences(app).edit().putBoolean("enabled", true).commit()
        val supplement = offMain { EmbyMetadataFallback.resolve(app, movie) }!!
        assertEquals("末班车上七个陌生人，一场直到天亮的旅程。", supplement.overview)
        assertTrue(supplement.poster, supplement.poster.startsWith(portal.url + "/api/portal/media-artwork/"))
        val (status, png) = download(supplement.poster)
        assertEquals(200, status)
        // The first four bytes must be the PNG signature: 0x89 followed by P, N and G.
        assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()), png.copyOf(4))
        // peek returns the supplement that the last resolve stored, without another request.
        assertEquals(supplement, EmbyMetadataFallback.peek(movie))
        // A work that the portal doesn't know gets nothing.
        assertNull(offMain { EmbyMetadataFallback.resolve(app, state.items.first { it.id == "mv-1" }) })
    }

    @Test
    fun silverDropClaimsStopAtTheDailyLimitAndTheAppKeepsItForTheDay() {
        val portalApi = portalSignIn()
        val before = runBlocking { portalApi.wallet() }.wallet.balance
        val limit = EmbySilverDropDailyLimit(app)
        // The drop id is derived from the index, so the same index repeats a drop and a new index
        // is a new drop.
        fun claim(index: Int) = runBlocking {
            portalApi.claimEmbySilverDrop(EmbySilverDropClaimRequest("drop-$index", "watch-1", index, "mv-1"))
        }
        repeat(SILVER_DROPS_A_DAY) { index ->
            val result = claim(index)
            assertTrue(result.claimed)
            assertEquals(SILVER_DROP_AMOUNT, result.amount)
        }
        val after = runBlocking { portalApi.wallet() }.wallet.balance
        // For example, with 3 drops a day of 10 each, the balance rises by exactly 30.
        assertEquals(before + SILVER_DROPS_A_DAY * SILVER_DROP_AMOUNT, after)
        // A drop claimed twice is refused; past the day's limit nothing is credited.
        assertTrue(runCatching { claim(0) }.isFailure)
        // A fresh drop past the day's count comes back unclaimed instead of failing.
        assertFalse(claim(SILVER_DROPS_A_DAY).claimed)
        // Server refusals do not touch the local limit; only markReached sets it.
        assertFalse(limit.reached())
        limit.markReached()
        assertTrue(limit.reached())
    }

    @Test
    fun e20PlaybackCachePreloadsTheNextEpisodeAndTheGatewayServesThroughTheCache() {
        signedIn()
        // The cache is switched on before playback starts, so the next episode can be preloaded.
        vm.updatePlayerPreferences(state.playerPreferences.copy(playbackCacheEnabled = true, playbackCacheSizeMb = 256))
        vm.selectLibrary(state.libraries.first { it.name == "剧集" })
        await("series") { it.items.any { item -> item.id == "sr-1" } && !it.loading }
        vm.openItem(state.items.first { it.id == "sr-1" })
        await("episodes") { it.detailSeasons.isNotEmpty() && !it.detailLoading }
        vm.playEpisode(state.detailSeasons.first().episodes.first())
        await("source") { it.playbackSource != null }
        val url = state.playbackSource!!.url

        val cacheDir = File(app.cacheDir, "emby_playback_cache_v1")
        val end = System.currentTimeMillis() + 20_000
        // A non-empty .exo file under the cache directory shows that preloading wrote data; the
        // wait allows 20 s.
        while (cacheDir.walk().none { it.isFile && it.name.endsWith(".exo") && it.length() > 0 }) {
            if (System.currentTimeMillis() > end) fail("next episode not preloaded")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }

        // The gateway gets the same size bound as the player preferences.
        val gateway = EmbyLocalPlaybackGateway(app, state.playerPreferences.playbackCacheSizeMb)
        try {
            val local = gateway.register(url, "video/mp4")!!
            assertTrue(local, local.startsWith("http://127.0.0.1:"))
            // The range 100-1123 is inclusive, which is 1024 bytes, and the gateway must answer
            // 206 Partial Content.
            val (status, bytes) = download(local, "bytes=100-1123")
            assertEquals(206, status)
            // The gateway's bytes must equal the same slice of a direct, uncached download from
            // the server.
            assertArrayEquals(download(url).second.copyOfRange(100, 1124), bytes)
            // Serving the range through the gateway must leave some of those bytes in the playback
            // cache.
            assertTrue(EmbyPlaybackCache.cachedLength(url, 100, 1024) > 0)
        } finally {
            gateway.close()
        }
        vm.closePlayer()
    }

    @OptIn(UnstableApi::class)
    @Test
    fun cacheEvictorKeepsTheCacheUnderItsBoundDroppingTheOldestFirst() {
        // A 3,000-byte bound with 1,000-byte entries fits three entries.
        val evictor = ConfigurableLruCacheEvictor(3_000)
        val cache = SimpleCache(File(app.cacheDir, "evictor-test"), evictor, StandaloneDatabaseProvider(app))
        val factory = CacheDataSource.Factory().setCache(cache)
            .setUpstreamDataSourceFactory { ByteArrayDataSource(ByteArray(1_000) { it.toByte() }) }
        // Five entries total 5,000 bytes, so keys 0 and 1, the oldest, are evicted to get back to
        // 3,000.
        repeat(5) { CacheWriter(factory.createDataSource(), DataSpec(Uri.parse("http://media.test/$it")), null, null).cache() }
        assertTrue(cache.cacheSpace <= 3_000)
        assertEquals(setOf("http://media.test/2", "http://media.test/3", "http://media.test/4"), cache.keys)
        // Lowering the bound evicts at once: keys 2 and 3 go, and only the newest remains.
        evictor.updateMaxBytes(cache, 1_000)
        assertEquals(setOf("http://media.test/4"), cache.keys)
        cache.release()
    }

    @Test
    fun silverDropScheduleKeepsItsGapsInsideTheWindow() {
        // Fixed seeds make the 20 schedules repeatable.
        repeat(20) { seed ->
            val times = buildEmbySilverDropSchedule(Random(seed))
            assertEquals(EMBY_SILVER_DROP_COUNT, times.size)
            // The first drop falls between 480,000 and 900,000 ms, which is 8 to 15 minutes.
            assertTrue(times.first() in 480_000L..900_000L)
            // Each gap between neighbouring drops is at least 420,000 ms, which is 7 minutes.
            assertTrue(times.zipWithNext().all { (a, b) -> b - a >= 420_000L })
            assertTrue(times.last() < EMBY_SILVER_DROP_WINDOW_MS)
        }
    }
}
