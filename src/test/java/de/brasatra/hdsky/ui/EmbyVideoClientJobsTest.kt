package de.brasatra.hdsky.ui

import android.app.Application
import android.content.Context
import android.os.Looper
import java.time.Duration
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import de.brasatra.hdsky.data.EMBY_ALLOWED_DOMAIN_ERROR
import de.brasatra.hdsky.data.EmbyApi
import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.data.PortalSubtitleClient
import java.io.File
import de.brasatra.hdsky.media.EmbyPlaybackCache
import de.brasatra.hdsky.model.EmbyPlaybackEvent
import de.brasatra.hdsky.model.EmbyPlaybackEventName
import de.brasatra.hdsky.model.EmbyRouteTestStatus
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.signInAs
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.emby.EmbyStandIn
import stubs.portal.PortalStub

/** The video jobs E1–E9 through EmbyViewModel and its controllers, against the media-server and portal stand-ins. */
@RunWith(RobolectricTestRunner::class)
class EmbyVideoClientJobsTest {
    @get:Rule val compose = createComposeRule()
    /**
     * Field initialisers run top to bottom, so the portal URL property is set before the view
     * model below or any client a test creates is built.
     */
    private val portal = PortalStub().start().also { System.setProperty("hdsky.endpoint.portal", it.url) }
    /**
     * Portal log lines land in printed, which signInAs receives.
     */
    private val printed = mutableListOf<String>().also { list -> portal.log = { list += it } }
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val emby = EmbyStandIn().start()
    private val server = emby.baseUrl("emby.media-one.example")
    private val vm = EmbyViewModel(app)
    /**
     * A getter rather than a stored value, so every read, including each await check, sees the
     * latest state.
     */
    private val state: EmbyUiState get() = vm.state.value

    @After
    fun stop() {
        vm.logout()
        emby.stop()
        portal.close()
    }

    /**
     * Returns as soon as the condition holds; otherwise fails with the label once 20 s have
     * passed.
     */
    private fun await(what: String, condition: (EmbyUiState) -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition(state)) {
            // The main looper's clock moves only when the test moves it: delays on the main
            // thread (the library-order debounce) need idleFor, not idle.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (System.currentTimeMillis() > end) fail(what)
            // The real-time sleep gives background work on other threads a chance to finish
            // between checks.
            Thread.sleep(20)
        }
    }

    private fun signIn(password: String = "wonderland", url: String = server) {
        vm.setServerUrl(url)
        vm.setUsername("alice")
        vm.setPassword(password)
        vm.login()
    }

    private fun signedIn() {
        signIn()
        // Login alone is not enough: the wait also needs a library section with items and loading
        // finished, so later steps find libraries ready.
        await("libraries") { it.loggedIn && it.librarySections.any { section -> section.items.isNotEmpty() } && !it.loading }
    }

    /** The Watch page (the media home) as the app shows it, with the nodes of its texts. */
    private fun watchPage() = compose.setContent { val shown by vm.state.collectAsState(); TvWatchPage(shown, vm) }
    /**
     * Matches on text or content description in the unmerged tree, so a label inside a merged
     * clickable is still found.
     */
    private fun nodes(text: String) = compose.onAllNodes(hasText(text) or hasContentDescription(text), useUnmergedTree = true)
    /**
     * Each poll idles the main looper, so recompositions scheduled there are applied before the
     * nodes are looked up again.
     */
    private fun shown(text: String) = compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); nodes(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Clicks the first match, after waiting up to 20 s for one to appear.
     */
    private fun click(text: String) { shown(text); nodes(text)[0].performClick() }

    /**
     * Signs in to the portal stub as user 10001 and returns the client, so a test can read the
     * portal's stored data afterwards.
     */
    private fun portalSignIn() = PortalApi(app).also { portalApi ->
        runBlocking {
            portalApi.signInAs("10001", printed)
        }
    }

    @Test
    fun e1SignInRefusesAWrongPasswordAndAnOffListHost() {
        // A wrong password must leave an error and no session.
        signIn(password = "wrong")
        await("wrong password") { it.error != null }
        assertEquals("Invalid username or password entered.", state.error)
        assertFalse(state.loggedIn)

        signIn(url = emby.baseUrl("127.0.0.1"))
        await("off-list host") { it.error == EMBY_ALLOWED_DOMAIN_ERROR }

        signIn()
        // loggedIn is set before the libraries load; the message comes when they have.
        await("signed in") { it.loggedIn && it.message == "Emby 登录成功" }
        assertEquals("alice", state.userName)
    }

    @Test
    fun e2RoutesAreAddedEditedTestedSelectedAndRemoved() {
        signedIn()
        // Sign-in creates exactly one route, for the server it used.
        val first = state.routes.single()
        // The same server under a second port: one route more.
        val secondPort = emby.start().port
        vm.addRoute("备用", "http://emby.media-one.example:$secondPort")
        await("route added") { it.routes.size == 2 }
        val second = state.routes.first { it.id != first.id }
        vm.editRoute(second.id, "家里", second.url)
        await("route renamed") { it.routes.any { route -> route.name == "家里" } }

        vm.testRoutes()
        // Every route, looked up by id in routeHealth, must report ONLINE; one missing entry keeps
        // the wait going.
        await("routes tested") { s -> s.routes.all { s.routeHealth[it.id]?.status == EmbyRouteTestStatus.ONLINE } }

        vm.selectRoute(second.id)
        await("route selected") { it.activeRouteId == second.id && it.librarySections.isNotEmpty() && !it.loading }
        // The session follows the selected route, so its server URL carries the second port.
        assertTrue(vm.multiEmbyBuiltInSession()!!.serverUrl.contains(":$secondPort"))

        vm.removeRoute(first.id)
        await("route removed") { it.routes.map { route -> route.id } == listOf(second.id) }
        vm.removeRoute(second.id)
        // Removing the only remaining route is refused with this error.
        await("last route kept") { it.error == "至少保留一条线路" }
    }

    @Test
    @Config(qualifiers = "w1280dp-h3000dp")
    fun e2ARefusedRouteShowsItsErrorOnTheHome() {
        // A 1280×3000 dp screen gives the page room to lay out its rows.
        signedIn()
        watchPage()
        shown("媒体库")
        // What the routes dialog's 添加并使用 hands on: a server off the allowed domains.
        vm.addRoute("外站", "http://media.other.example")
        // The refusal is shown on the page itself, not only held in state.
        shown(EMBY_ALLOWED_DOMAIN_ERROR)
    }

    @Test
    @Config(qualifiers = "w1280dp-h3000dp")
    fun e3TheHomeShowsItsRowsAndALibraryOpensOnItsWall() {
        signedIn()
        watchPage()
        shown("最近添加")
        shown("媒体库")
        // The library's row title (posters without artwork show the type 电影 too).
        compose.onNode(hasText("电影") and hasContentDescription("打开媒体库")).performClick()
        // Opening the library leaves one breadcrumb titled with its name and loads its rows.
        await("library") { it.breadcrumbs.singleOrNull()?.title == "电影" && it.homeSections.isNotEmpty() && !it.loading }
        // Each of the five film titles must appear on the wall.
        listOf("星际远航", "沙丘之城", "午夜列车", "原盘样片", "原盘目录样片").forEach(::shown)
    }

    @Test
    fun e3LibrariesAndHomeRowsAndE5SearchByTextAndActor() {
        signedIn()
        // Names are sorted, so the check does not depend on the order the server returns.
        assertEquals(listOf("剧集", "电影", "音乐"), state.libraries.map { it.name }.sorted())
        vm.selectLibrary(state.libraries.first { it.name == "电影" })
        await("library rows") { it.homeSections.isNotEmpty() && !it.loading }
        // The film library holds six items, mv-1 to mv-6.
        assertEquals(setOf("mv-1", "mv-2", "mv-3", "mv-4", "mv-5", "mv-6"), state.items.map { it.id }.toSet())

        vm.setSearchQuery("沙丘")
        vm.search()
        // A text search switches to search mode with one section titled 搜索结果 first.
        await("search") { it.searchMode && it.homeSections.firstOrNull()?.title == "搜索结果" }
        assertEquals(setOf("mv-2", "mv-3"), state.items.map { it.id }.toSet())
        // The newest query heads the search history.
        assertEquals("沙丘", state.searchHistory.first())

        vm.openItem(state.items.first { it.id == "mv-2" })
        await("details") { it.detailItem?.cast?.isNotEmpty() == true && !it.detailLoading }
        vm.search(state.detailItem!!.cast.single { it.id == "pe-2" })
        await("actor search") { it.searchMode && it.items.map { item -> item.id }.toSet() == setOf("mv-1", "mv-2", "mv-3") }
    }

    @Test
    fun e4LibraryOrderIsHiddenReorderedAndSyncedToThePortal() {
        // The portal account must be signed in and bound before the media sign-in, so the library
        // order has somewhere to sync.
        val portalApi = portalSignIn()
        vm.bindMediaAccount(10001)
        signedIn()
        val before = state.librarySettings.map { it.library.id }
        // Moving the first library down swaps the first two; hiding the last drops it from
        // libraries but keeps it in librarySettings.
        vm.moveLibraryDown(before.first())
        vm.setLibraryVisibility(before.last(), false)
        await("reordered") { it.librarySettings.map { s -> s.library.id }.take(2) == listOf(before[1], before[0]) && it.libraries.size == before.size - 1 }

        val end = System.currentTimeMillis() + 20_000
        var entries = JSONObject()
        // The portal answers with revision 0 until an order has been stored; the loop also
        // advances the main looper, since the save runs after a debounce there.
        while (entries.optLong("revision") == 0L) {
            if (System.currentTimeMillis() > end) fail("order not synced")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
            entries = runBlocking { portalApi.get("/api/portal/media-library-order") }
        }
        val synced = entries.getJSONArray("entries").let { array -> (0 until array.length()).map { array.getJSONObject(it) } }
        assertEquals(listOf(before[1], before[0]), synced.take(2).map { it.getString("id") })
        // The hidden library is still in the synced list, marked not visible.
        assertFalse(synced.first { it.getString("id") == before.last() }.getBoolean("visible"))
    }

    @Test
    fun e6DetailsOfAMovieWithVersionsAndOfASeriesWithSeasons() {
        signedIn()
        vm.selectLibrary(state.libraries.first { it.name == "电影" })
        await("movies") { it.items.any { item -> item.id == "mv-1" } && !it.loading }
        vm.openItem(state.items.first { it.id == "mv-1" })
        await("movie") { it.detailItem?.id == "mv-1" && !it.detailLoading }
        // mv-1 has two media sources, kept in this order.
        assertEquals(listOf("ms-1a", "ms-1b"), state.detailItem!!.catalogSources.map { it.id })

        // Leaves the movie's details before switching library.
        vm.goBack()
        vm.selectLibrary(state.libraries.first { it.name == "剧集" })
        await("series") { it.items.any { item -> item.id == "sr-1" } && !it.loading }
        vm.openItem(state.items.first { it.id == "sr-1" })
        await("seasons") { it.detailSeasons.size == 2 && !it.detailLoading }
        // The season selected on opening lists these three episodes in order.
        assertEquals(listOf("上游", "渡口", "下游"), state.detailSeasons.first { it.id == state.selectedSeasonId }.episodes.map { it.name })
        vm.selectSeason(state.detailSeasons.first { it.indexNumber == 2 }.id)
        // After selectSeason, the selected season is the one numbered 2.
        await("season 2") { it.detailSeasons.first { s -> s.id == it.selectedSeasonId }.indexNumber == 2 }
    }

    @Test
    fun e10SwitchVersionAndRouteWhilePlaying() {
        signedIn()
        vm.selectLibrary(state.libraries.first { it.name == "电影" })
        await("movies") { it.items.any { item -> item.id == "mv-1" } && !it.loading }
        vm.playFromStart(state.items.first { it.id == "mv-1" })
        await("two versions") { it.playbackSource != null && it.playbackVariants.size == 2 }
        val other = state.playbackVariants.first { it.mediaSourceId != state.playbackSource!!.mediaSourceId }
        var switched: Boolean? = null
        // Switches to the other version at 5,000 ms with playback on; the callback reports whether
        // it worked.
        vm.selectPlaybackVariant(other, 5_000L, true) { switched = it }
        await("version switched") { switched == true && it.playbackSource?.mediaSourceId == other.mediaSourceId }
        // The new version resumes from the position handed in.
        assertEquals(5_000L, state.resumePositionMs)

        val secondPort = emby.start().port
        vm.addRoute("备用", "http://emby.media-one.example:$secondPort")
        await("route added") { it.routes.size == 2 }
        var moved: Boolean? = null
        vm.switchPlayingRoute(state.routes.first { it.url.contains(":$secondPort") }.id, 7_000L, true) { moved = it }
        // The stream URL now points at the second port and the same item is still selected.
        await("route switched") { moved == true && it.playbackSource!!.url.contains(":$secondPort/") && it.selectedItem?.id == "mv-1" }
        assertEquals(7_000L, state.resumePositionMs)
        // The progress text is gone once the route is switched.
        assertFalse(state.loading)
        assertNull(state.error)
    }

    @Test
    fun e7PlayWithResumeE8ReportsAndTheResumeListE9PersonalState() {
        signedIn()
        vm.selectLibrary(state.libraries.first { it.name == "剧集" })
        await("series") { it.items.any { item -> item.id == "sr-1" } && !it.loading }
        vm.openItem(state.items.first { it.id == "sr-1" })
        await("episodes") { it.detailSeasons.isNotEmpty() && !it.detailLoading }
        // The season's first two episodes; the destructuring needs at least two.
        val (first, episode) = state.detailSeasons.first().episodes

        // Playing the first episode preloads the second: the start of its stream goes into the
        // playback cache, keyed without the play session.
        vm.playEpisode(first)
        await("first source") { it.playbackSource != null && it.selectedItem?.id == first.id }
        // The next episode's URL is formed by swapping the ids in the current stream URL.
        val nextUrl = state.playbackSource!!.url.replace(first.id, episode.id)
        // The cache is asked about the start of that URL's stream; the wait ends once it reports
        // bytes held.
        await("next episode preloaded") { EmbyPlaybackCache.cachedLength(nextUrl, 0, 1_000) > 0 }
        vm.playEpisode(episode)
        await("source") { it.playbackSource != null && it.selectedItem?.id == episode.id }
        val source = state.playbackSource!!
        assertTrue(source.url.contains("/Videos/${episode.id}/stream"))
        // The stand-in's episodes run 60 s: a stop past 90 % marks played and leaves the resume list.
        fun report(name: EmbyPlaybackEventName, positionMs: Long) =
            vm.handlePlaybackEvent(EmbyPlaybackEvent(episode, source, name, positionMs, 60_000L))
        report(EmbyPlaybackEventName.FIRST_FRAME, 0)
        report(EmbyPlaybackEventName.START, 0)
        report(EmbyPlaybackEventName.STOP, 10_000)
        vm.closePlayer()
        // Stopping at 10,000 of 60,000 ms is about 17 %, under 90 %, so the episode joins the
        // resume list at that position.
        await("resume list") { s -> s.recentItems.any { it.item.id == episode.id && it.positionMs == 10_000L } }

        vm.resumeItem(episode)
        // Resuming starts from the stored 10,000 ms.
        await("resumed") { it.playbackSource != null && it.resumePositionMs == 10_000L }
        vm.closePlayer()

        val api = EmbyApi()
        val session = vm.multiEmbyBuiltInSession()!!
        // The server's own resume list holds the same position.
        assertEquals(10_000L, runBlocking { api.resumeItems(session) }.first { it.item.id == episode.id }.positionMs)
        vm.removeResume(episode)
        await("removed from resume") { s -> s.recentItems.none { it.item.id == episode.id } }
        // Removal reaches the server too, not only the view-model state.
        assertTrue(runBlocking { api.resumeItems(session) }.none { it.item.id == episode.id })

        vm.goBack()
        vm.selectLibrary(state.libraries.first { it.name == "电影" })
        await("movies") { it.items.any { item -> item.id == "mv-4" } && !it.loading }
        vm.openItem(state.items.first { it.id == "mv-4" })
        await("movie") { it.detailItem?.id == "mv-4" && !it.detailLoading }
        vm.toggleFavorite(state.detailItem!!)
        vm.togglePlayed(state.detailItem!!)
        // Both flags must be set on the open item, and it must join the favourites list.
        await("favourite and played") { it.detailItem!!.isFavorite && it.detailItem!!.isPlayed && it.favoriteItems.any { item -> item.id == "mv-4" } }
        val stored = runBlocking { api.itemDetails(session, "mv-4") }
        // The server stores both flags for mv-4.
        assertTrue(stored.isFavorite && stored.isPlayed)
        assertNotNull(state.favoriteItems.firstOrNull { it.id == "mv-4" })
    }

    @Test
    @Config(qualifiers = "w1280dp-h3000dp")
    fun e8TheHomesResumeRowAndE9AnEntryRemovedFromIt() {
        signedIn()
        // 午夜列车 (twenty minutes) stopped after five.
        vm.playFromStart(state.librarySections.flatMap { it.items }.first { it.id == "mv-4" })
        await("source") { it.playbackSource != null && it.selectedItem != null }
        val (playing, source) = state.selectedItem!! to state.playbackSource!!
        // Stopping at 300,000 of 1,200,000 ms is 25 %, well under 90 %, so mv-4 stays resumable.
        listOf(EmbyPlaybackEventName.FIRST_FRAME to 0L, EmbyPlaybackEventName.START to 0L, EmbyPlaybackEventName.STOP to 300_000L).forEach { (name, at) ->
            vm.handlePlaybackEvent(EmbyPlaybackEvent(playing, source, name, at, 1_200_000L))
        }
        vm.closePlayer()
        await("resume list") { s -> s.recentItems.any { it.item.id == "mv-4" && it.positionMs == 300_000L } }
        watchPage()
        shown("继续观看")
        // The Watch page forces a resume sync as it shows: a list that it fetched before the removal would
        // bring the entry back, so the removal waits a second for it to land.
        val settled = System.currentTimeMillis() + 1_000
        await("the page's resume sync") { System.currentTimeMillis() > settled }
        click("移除")
        await("removed from resume") { s -> s.recentItems.none { it.item.id == "mv-4" } }
        // Once the list is empty the 继续观看 row leaves the page.
        compose.waitUntil(20_000) { nodes("继续观看").fetchSemanticsNodes().isEmpty() }
        // The removal reached the server as well.
        assertTrue(runBlocking { EmbyApi().resumeItems(vm.multiEmbyBuiltInSession()!!) }.none { it.item.id == "mv-4" })
    }

    @Test
    fun e11SubtitlesFromThePortalsSubtitleService() {
        portalSignIn()
        val client = PortalSubtitleClient(app)
        // The portal's subtitle search for this title must give exactly one entry.
        val entry = runBlocking { client.search("zimuku", "long-river") }.entries.single()
        // The entry downloads as a single SRT file.
        val file = runBlocking { client.download(entry) {} }.single()
        assertEquals("srt", file.format)
        val uri = runBlocking { client.load(file) }
        // The loaded file exists at the returned URI's path and has SRT timing arrows.
        assertTrue(File(uri.path!!).readText().contains("-->"))
    }
}
