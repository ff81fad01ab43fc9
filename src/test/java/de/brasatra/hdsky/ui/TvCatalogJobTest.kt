package de.brasatra.hdsky.ui

import android.app.Application
import android.os.Looper
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import de.brasatra.hdsky.data.EmbyApi
import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.model.EmbyLibraryFilter
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.signInAs
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import stubs.emby.EmbyStandIn
import stubs.portal.PortalStub

/** E16, the TV catalogue: rows from the portal's catalogue, the public directory installed from the Watch page's panel. */
@RunWith(RobolectricTestRunner::class)
class TvCatalogJobTest {
    @get:Rule val compose = createComposeRule()
    private val portal = PortalStub().start().also { System.setProperty("hdsky.endpoint.portal", it.url) }
    private val printed = mutableListOf<String>().also { list -> portal.log = { synchronized(list) { list += it } } }
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val emby = EmbyStandIn().start()
    private val vm = EmbyViewModel(app)
    private val state: EmbyUiState get() = vm.state.value

    @After
    fun stop() {
        vm.logout()
        emby.stop()
        runCatching { portal.close() }
    }

    private fun until(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (System.currentTimeMillis() > end) fail("$what: $state")
            Thread.sleep(20)
        }
    }

    @Test
    fun e16TheTvInstallsThePublicDirectorySyncsAndShowsTheCatalogueRows() {
        // The device's free space (Robolectric reports none): 4 GiB in 4 KiB blocks.
        ShadowStatFs.registerStats(app.filesDir, 1 shl 20, 1 shl 20, 1 shl 20)
        runBlocking { PortalApi(app).signInAs("10001", printed) }
        vm.setServerUrl(emby.baseUrl("emby.media-one.example"))
        vm.setUsername("alice")
        vm.setPassword("wonderland")
        vm.login()
        // The rows come from the portal's catalogue of the server: each item carries its directory work.
        until("catalogue rows") { state.librarySections.any { it.items.isNotEmpty() } && state.directoryInstall != null }
        val shows = state.librarySections.first { it.library.id == "lib-shows" }.items
        assertEquals("work-sr-1", shows.single().catalogWorkKey)
        assertEquals(listOf(1, 2), shows.single().catalogSeasonNumbers)
        assertEquals("movie", state.librarySections.first { it.library.id == "lib-movies" }.items.first { it.id == "mv-1" }.directoryKind)

        compose.setContent {
            val shown by vm.state.collectAsState()
            TvWatchPage(shown, vm)
        }
        until("install panel") { compose.onAllNodesWithText("安装观影目录").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("下载 / 重试").performClick()
        // Installed: the controller loads again, the dialog shows the end of the install until it is put away; the rows stay.
        until("directory installed") { vm.hybrid.repository.directoryInstalled && compose.onAllNodesWithText("观影目录已就绪").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("目录已就绪").assertExists()
        compose.onNodeWithText("收起").performClick()
        // Putting it away has the refresh loop check the directory once more.
        until("panel gone") { compose.onAllNodesWithText("目录已就绪").fetchSemanticsNodes().isEmpty() && !vm.hybrid.retryDirectory }
        assertTrue(state.librarySections.any { section -> section.items.any { it.id == "sr-1" } })

        // The series' seasons now come from the directory on the device, not from the portal.
        portal.close()
        val details = runBlocking { TvHybridCatalog.details(vm.session!!.userId, "sr-1") }
        assertEquals(listOf(1, 2), details.seasons.map { it.indexNumber })
        assertEquals(listOf("上游", "渡口", "下游"), details.seasons.first().episodes.map { it.name })
    }

    @Test
    fun e16TheCatalogueShowsTheUsersOwnPlayedState() {
        runBlocking {
            PortalApi(app).signInAs("10001", printed)
            // Another device of alice's has watched 午夜列车 to the end.
            EmbyApi().run { setPlayed(authenticate(emby.baseUrl("emby.media-one.example"), "alice", "wonderland"), "mv-4", true) }
        }
        vm.setServerUrl(emby.baseUrl("emby.media-one.example"))
        vm.setUsername("alice")
        vm.setPassword("wonderland")
        vm.login()
        compose.setContent {
            val shown by vm.state.collectAsState()
            TvWatchPage(shown, vm)
        }
        // The catalogue's rows get the user's own flags once the page shows (TvHybridController's hydration).
        fun movie() = state.librarySections.firstOrNull { it.library.id == "lib-movies" }?.items?.firstOrNull { it.id == "mv-4" }
        until("played in the rows") { movie()?.isPlayed == true }
        vm.setLibraryFilter(EmbyLibraryFilter(unwatchedOnly = true))
        vm.selectLibrary(state.libraries.first { it.id == "lib-movies" })
        until("unwatched only") { state.homeSections.isNotEmpty() && !state.loading }
        assertFalse(state.homeSections.flatMap { it.items }.any { it.id == "mv-4" })
        vm.openItem(movie()!!)
        until("details") { state.detailItem?.id == "mv-4" && state.detailItem!!.isPlayed && !state.detailLoading }
        // That device now keeps it as a favourite too: the details' 刷新 shows it.
        runBlocking { EmbyApi().setFavorite(vm.multiEmbyBuiltInSession()!!, "mv-4", true) }
        vm.refresh()
        until("favourite after 刷新") { compose.onAllNodesWithText("已收藏").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(state.detailItem!!.isPlayed)
    }
}
