/*
 * End-to-end checks of the Resources tab: ResourcesTab is composed with a SiteResourcesViewModel
 * and a DownloaderViewModel, backed by a site stub, the portal stub, and qBittorrent and
 * Transmission daemons started through Daemon. Both stubs start once per class, and their URLs go
 * into system properties before any view model is built. show saves the signed-in cookie unless
 * told not to, builds both view models and composes the tab; assigning vm later recomposes the tab
 * with the new model. await idles the main looper until a condition on the site state holds, and
 * on timeout it fails with that state minus its items. The tests cover browsing, paging, search,
 * categories, posters, details, single and batch pushes, cookie sign-in and the cloud cookie sync.
 */
package de.brasatra.hdsky.ui

import android.app.Application
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import coil.request.SuccessResult
import com.sun.net.httpserver.HttpServer
import de.brasatra.hdsky.data.Daemon
import de.brasatra.hdsky.data.DownloaderApi
import de.brasatra.hdsky.data.HDSkyPosterImages
import de.brasatra.hdsky.data.HDSkySiteApi
import de.brasatra.hdsky.data.HDSkySiteParsingTest
import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.data.awaitValue
import de.brasatra.hdsky.data.downloadHDSkyCookie
import de.brasatra.hdsky.data.loadQbTorrentDetails
import de.brasatra.hdsky.model.DownloadTask
import de.brasatra.hdsky.model.DownloadTaskStatus
import de.brasatra.hdsky.model.DownloaderKind
import de.brasatra.hdsky.model.ResourceSubPage
import de.brasatra.hdsky.model.SiteResourcesUiState
import de.brasatra.hdsky.offMain
import de.brasatra.hdsky.signInAs
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import stubs.portal.PortalStub
import stubs.site.SiteStub

/**
 * The site jobs S1–S9 through SiteResourcesViewModel, DownloaderViewModel and ResourcesScreen as
 * the Resources tab joins them, against the site and portal stand-ins and the real qbittorrent-nox
 * and transmission-daemon.
 */
@RunWith(RobolectricTestRunner::class)
class SiteResourcesJobsTest {
    companion object {
        private lateinit var siteStub: SiteStub
        private lateinit var portal: PortalStub
        /**
         * Filled by the portal stub's log; s9 hands it to signInAs.
         */
        private val printed = mutableListOf<String>()
        /**
         * Torrent titles looked up on screen and, with .mkv appended, among downloader tasks.
         */
        private const val LANTERN_BAY = "Lantern.Bay.2025.1080p.WEB-DL.H264.AAC-SkyWEB"
        private const val IRON_KITE = "Iron.Kite.2025.2160p.WEB-DL.H265.DDP5.1-SkyWEB"

        @BeforeClass @JvmStatic
        fun start() {
            siteStub = SiteStub().start()
            System.setProperty("hdsky.endpoint.site", siteStub.baseUrl)
            portal = PortalStub().start().also { it.log = { line -> printed += line } }
            System.setProperty("hdsky.endpoint.portal", portal.url)
        }

        @AfterClass @JvmStatic
        fun stop() {
            // Only the site property is cleared; the portal property stays set.
            System.clearProperty("hdsky.endpoint.site")
            siteStub.stop()
            portal.close()
        }
    }

    @get:Rule
    val rule = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /** The tab's site view model; a new one stands for another start of the app. */
    private val site = mutableStateOf<SiteResourcesViewModel?>(null)
    /**
     * Reading throws unless show or a test has set a model first.
     */
    private var vm: SiteResourcesViewModel
        get() = site.value!!
        set(value) { site.value = value }
    private lateinit var downloaders: DownloaderViewModel
    /**
     * Signs in on first use in each test that needs it; tests starting signed out use it later or
     * not at all.
     */
    private val cookie by lazy { HDSkySiteParsingTest.signIn(siteStub, "tester", "tester-pass-1") }

    private fun show(signedIn: Boolean = true) {
        // The cookie is saved before the view model is built, so the model starts with a session.
        if (signedIn) HDSkySiteApi(app).saveCookie(cookie)
        vm = SiteResourcesViewModel(app)
        downloaders = DownloaderViewModel(app)
        // The Resources tab as MainShellTabContent shows it.
        rule.setContent { site.value?.let { ResourcesTab(downloaders.state.collectAsState().value, it, downloaders) } }
    }

    /**
     * Sends the click semantics action directly rather than a touch, so the result does not depend
     * on where the node is drawn.
     */
    private fun tap(node: SemanticsNodeInteraction) = node.performSemanticsAction(SemanticsActions.OnClick)
    private fun tap(text: String) = tap(rule.onNodeWithText(text))
    private fun tapIcon(description: String) = tap(rule.onNodeWithContentDescription(description))
    private fun type(label: String, text: String) = rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)
    /**
     * Scrolls the list that has a scroll-to-index action until a node with the text is composed.
     */
    private fun scrollTo(text: String) = rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text))
    /**
     * A single check with no waiting; await and awaitScreen do the polling.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun await(done: (SiteResourcesUiState) -> Boolean) = try {
        rule.waitUntil(30_000) {
            // The view models' results come back through the main looper, which Robolectric runs on demand.
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
            done(vm.state.value)
        }
    } catch (timeout: ComposeTimeoutException) {
        // Items are dropped from the message so the failure stays readable while the rest of the
        // state is shown.
        throw AssertionError(vm.state.value.copy(items = emptyList()).toString(), timeout)
    }

    private fun awaitScreen(text: String) = await { shows(text) }

    private fun loaded() = await { it.items.isNotEmpty() && !it.loading }

    private fun addDownloader(daemon: Daemon) {
        // Adds the daemon under its kind's label with the fixed Daemon credentials, then waits
        // until that server reports connected.
        downloaders.addServer(daemon.kind, daemon.kind.label, daemon.url, Daemon.USER, Daemon.PASSWORD, "", false)
        await { downloaders.state.value.servers.any { it.url == daemon.url && it.connected } }
    }

    private fun task(daemon: Daemon, title: String, done: (DownloadTask?) -> Boolean): DownloadTask? =
        awaitValue({ runBlocking { DownloaderApi(app).refresh(daemon.server) }.tasks.firstOrNull { it.title == "$title.mkv" } }, done)

    @Test
    fun s1_browseTheNewestTorrentsRefreshAndPage() {
        show()
        loaded()
        rule.onNodeWithText(LANTERN_BAY).assertExists()
        // The first page holds exactly PAGE_SIZE items.
        assertEquals(SiteStub.PAGE_SIZE, vm.state.value.items.size)
        // Text typed but not searched leaves the next page to the list shown.
        type("搜索种子标题", "暗港")
        scrollTo("下一页")
        tap("下一页")
        await { it.page == 2 && !it.loading }
        // The next page is appended below the first.
        assertEquals(2 * SiteStub.PAGE_SIZE, vm.state.value.items.size)
        assertTrue(vm.state.value.items.any { it.id == 1001L })
        scrollTo("第 2 页")

        // cacheSavedAt grows on each fresh save, so a larger value shows the refresh reached the
        // site.
        val before = vm.state.value.cacheSavedAt
        scrollTo("HDSKY 站内资源")
        tapIcon("刷新")
        await { it.cacheSavedAt > before && !it.loading }
        assertFalse(vm.state.value.fromCache)
        // Refreshing keeps both loaded pages, so the page stays 2.
        assertEquals(2, vm.state.value.page)

        // A refresh that the site refuses ends the loading and asks for a new sign-in.
        HDSkySiteApi(app).saveCookie("c_secure_uid=3; c_secure_pass=expired")
        tapIcon("刷新")
        awaitScreen("HDSKY 登录已失效，请重新登录")
        // After the refusal, neither loading nor the session remains.
        assertFalse(vm.state.value.loading || vm.state.value.sessionAvailable)
    }

    @Test
    fun s2_searchAndNoHitsShowsTheEmptyState() {
        show()
        loaded()
        type("搜索种子标题", "暗港")
        tap("搜索")
        // The search returns exactly ids 1001 to 1005, and the newest title is no longer listed.
        await { !it.loading && it.items.map { t -> t.id }.sorted() == (1001L..1005L).toList() }
        assertFalse(shows(LANTERN_BAY))

        // At this point a plain set-text match finds the search field.
        rule.onNode(hasSetTextAction()).performTextReplacement("没有这个片名")
        tap("搜索")
        awaitScreen("暂无做种资源")
        assertTrue(vm.state.value.items.isEmpty())

        tapIcon("清除搜索")
        // Clearing resets the query and loads one full first page again.
        await { it.query.isEmpty() && it.items.size == SiteStub.PAGE_SIZE }
    }

    @Test
    fun s3_filterByCategoryAndReorderTheChips() {
        show()
        loaded()
        tap("分类筛选")
        tap("TV Series/剧集")
        await { !it.loading && it.selectedCategoryId == 402 && it.items.isNotEmpty() }
        assertTrue(vm.state.value.items.all { it.category == "TV Series/剧集" })
        // The summary names the chosen category and the six categories in all.
        awaitScreen("当前：TV Series/剧集 · 6 个分类")

        val defaultOrder = vm.state.value.categories.map { it.id }
        tap("调整顺序")
        tap(rule.onAllNodesWithContentDescription("下移")[0])
        tap("保存排序")
        // Moving the first chip down swaps the first two ids and keeps the rest in order.
        val saved = listOf(defaultOrder[1], defaultOrder[0]) + defaultOrder.drop(2)
        await { it.categories.map { c -> c.id } == saved }
        // The order is kept: the next start applies it to the categories the site sends.
        val restarted = SiteResourcesViewModel(app).also { it.ensureLoaded() }
        // A model built after saving applies the saved order once ensureLoaded has fetched the
        // categories.
        await { restarted.state.value.categories.map { c -> c.id } == saved }

        tap("调整顺序")
        tap("恢复默认")
        // Restoring the default brings back the order taken before the change.
        await { it.categories.map { c -> c.id } == defaultOrder }
    }

    @Test
    fun s4_postersComeFromTheDetailPages() {
        show()
        loaded()
        // Poster URLs come from the detail pages after the list loads, so the test waits for one
        // to be filled.
        await { it.items.first().posterUrl.isNotEmpty() }
        val first = vm.state.value.items.first()
        // The poster URL is absolute: the site base plus the attachment path.
        assertEquals("${siteStub.baseUrl}/attachments/poster-1031.png", first.posterUrl)
        // The poster is described by the torrent's subtitle.
        rule.onNodeWithContentDescription(first.subtitle).assertExists()
        // The loader hands work to the main thread: load off it while the main looper runs.
        val image = offMain { HDSkyPosterImages.imageLoader(app).execute(HDSkyPosterImages.request(app, first.posterUrl, first.posterUrl)) }
        assertTrue(image is SuccessResult)
    }

    @Test
    fun s5_openATorrentsDetail() {
        show()
        loaded()
        tap(LANTERN_BAY)
        await { it.selectedTorrent != null }
        awaitScreen("制作组：SkyWEB")
        assertTrue(shows("分类：Movies/电影"))
        assertTrue(shows("大小："))
        // The subtitle comes from the detail page.
        assertEquals("灯塔湾 | 主演: 程远 / 余夏", vm.state.value.selectedTorrent!!.subtitle)
        // The card's counts: the detail page's own figures are not read.
        assertTrue(shows("120 / 44 / 58"))
        tap("关闭")
        await { it.selectedTorrent == null }
    }

    @Test
    fun s6_pushOneTorrentWithPathCategoryTagsLimitsAndPaused() {
        val qb = Daemon.qbittorrent()
        try {
            show()
            addDownloader(qb)
            loaded()
            tap(LANTERN_BAY)
            await { it.selectedTorrent != null }
            tap("推送到下载器")
            // The save path lies inside the daemon's own data directory, so the daemon can write
            // there.
            val path = File(qb.data, "site").path
            type("保存路径", path)
            type("分类", "movies")
            type("标签", "hdsky")
            // A non-numeric limit is refused before anything is sent, with the hint the next line
            // waits for.
            type("下载限速 KB/s", "abc")
            tap("推送")
            awaitScreen("限速请输入数字，0 表示不限速")
            type("下载限速 KB/s", "512")
            type("上传限速 KB/s", "256")
            // The dialog has a single toggle; the task's PAUSED state below shows its effect.
            tap(rule.onNode(isToggleable()))
            tap("推送")
            await { it.pushSuccess != null }
            awaitScreen("推送成功")
            assertTrue(shows("512 KB/s") && shows("256 KB/s") && shows(path))

            // qBittorrent checks the added files first (CHECKING), then holds the task paused.
            val task = task(qb, LANTERN_BAY) { it?.category == "movies" && it.tags == "hdsky" && it.status != DownloadTaskStatus.CHECKING }!!
            assertEquals("movies" to "hdsky", task.category to task.tags)
            // trimEnd drops a trailing slash, since the daemon may report the path with one.
            assertEquals(path, task.savePath.trimEnd('/'))
            assertEquals(DownloadTaskStatus.PAUSED, task.status)
            val details = runBlocking { DownloaderApi(app).loadQbTorrentDetails(qb.server, task.id) }
            // Limits entered in KB/s come back from qBittorrent in bytes per second: 512 × 1024 =
            // 524288 and 256 × 1024 = 262144.
            assertEquals(512L * 1024 to 256L * 1024, details.downloadLimit to details.uploadLimit)
            tap("完成")
            await { it.pushSuccess == null }
        } finally {
            qb.close()
        }
    }

    @Test
    fun d8_theAddDialogsSwitchAddsATorrentPaused() {
        val qb = Daemon.qbittorrent()
        try {
            show()
            addDownloader(qb)
            // Switches to the downloader page directly through the view model.
            downloaders.selectPage(ResourceSubPage.DOWNLOADER)
            tap(rule.onNode(hasText(qb.kind.label) and hasClickAction()))
            tapIcon("添加种子")
            // "ab" repeated 20 times is a 40-character info hash; dn gives the task the title the
            // lookup below searches for.
            type("种子链接", "magnet:?xt=urn:btih:${"ab".repeat(20)}&dn=switch-paused")
            tap(rule.onNode(isToggleable()))
            tap("添加")
            val task = awaitValue({ runBlocking { DownloaderApi(app).refresh(qb.server) }.tasks.firstOrNull { it.title == "switch-paused" } }) { it?.status == DownloadTaskStatus.PAUSED }
            assertEquals(DownloadTaskStatus.PAUSED, task?.status)
        } finally {
            qb.close()
        }
    }

    @Test
    fun s7_selectSeveralAndPushThemInOneBatch() {
        val tr = Daemon.transmission()
        try {
            show()
            addDownloader(tr)
            loaded()
            // A long press starts selection mode with the first torrent; a plain tap on the second
            // adds it.
            rule.onNodeWithText(LANTERN_BAY).performSemanticsAction(SemanticsActions.OnLongClick)
            scrollTo(IRON_KITE)
            tap(IRON_KITE)
            await { it.selectedTorrentIds == setOf(1031L, 1015L) }
            tap("推送 2 个")
            awaitScreen("批量推送 2 个种子")
            type("标签", "batch")
            tap("推送")
            awaitScreen("已推送 2 个种子")
            assertFalse(vm.state.value.selectionMode)
            // The batch dialog closes once the batch is done.
            await { !shows("批量推送") }
            for (title in listOf(LANTERN_BAY, IRON_KITE)) {
                // Each task's tags hold the torrent's category followed by the typed tag.
                assertEquals("Movies/电影, batch", task(tr, title) { it?.tags == "Movies/电影, batch" }?.tags)
            }
        } finally {
            tr.close()
        }
    }

    @Test
    fun aBatchStopsAtALostSessionAndKeepsTheSelection() {
        show()
        // Port 9 on localhost is never reached, because the expired session stops the batch first.
        downloaders.addServer(DownloaderKind.TRANSMISSION, "tr", "http://127.0.0.1:9", "", "", "", false)
        loaded()
        rule.onNodeWithText(LANTERN_BAY).performSemanticsAction(SemanticsActions.OnLongClick)
        // The expired cookie makes fetching the torrent fail with a lost session.
        HDSkySiteApi(app).saveCookie("c_secure_uid=3; c_secure_pass=expired")
        tap("推送 1 个")
        tap("推送")
        awaitScreen("HDSKY 登录已失效，请重新登录")
        assertFalse(vm.state.value.sessionAvailable || vm.state.value.pushing)
        // The selection is kept so that the batch can be sent again.
        assertEquals(setOf(1031L), vm.state.value.selectedTorrentIds)
    }

    @Test
    fun s8_signInWithAPastedCookieRefuseAMalformedOneAndSignOut() {
        show(signedIn = false)
        awaitScreen("先登录 HDSKY")
        tap("前往登录")
        // Text with no cookie pairs is refused as malformed before any request.
        type("Cookie", "pasted nonsense")
        tap("保存并登录")
        awaitScreen("Cookie 格式无效")
        // A well-formed cookie that the site rejects ends with an expired-session message and
        // leaves no session saved.
        type("Cookie", "c_secure_uid=3; c_secure_pass=guessed")
        tap("保存并登录")
        awaitScreen("HDSKY 登录已失效")
        assertFalse(HDSkySiteApi(app).hasSession())

        // A cookie pasted with a leading "Cookie: " is accepted.
        type("Cookie", "Cookie: $cookie")
        tap("保存并登录")
        loaded()
        assertFalse(vm.state.value.loginVisible)
        rule.onNodeWithText(LANTERN_BAY).assertExists()

        tap("退出登录")
        awaitScreen("先登录 HDSKY")
        assertFalse(HDSkySiteApi(app).hasSession())
    }

    @Test
    fun s9_cookieCloudSyncWithThePortalAccount() {
        val portalApi = PortalApi(app)
        runBlocking {
            portalApi.signInAs("10001", printed)
        }
        // Nothing in the cloud and nothing here: the shell's sync opens the sign-in sheet.
        show(signedIn = false)
        // Called as the shell calls it once the portal session is authenticated.
        vm.syncCookieCloud(authenticated = true, uid = 10001L)
        await { it.loginVisible }
        type("Cookie", cookie)
        tap("保存并登录")
        loaded()
        // Signing in uploads the cookie to the portal account.
        assertEquals(cookie, runBlocking { portalApi.downloadHDSkyCookie() }.cookie)

        // Another install of the same account: the cloud copy is taken and the list loads (through the relay).
        val cloudBefore = runBlocking { portalApi.downloadHDSkyCookie() }.updatedAtMs
        // Clearing the local session with a timestamp of 0 leaves the cloud copy as the newer one.
        HDSkySiteApi(app).clearSession(updatedAtMs = 0L)
        vm = SiteResourcesViewModel(app)
        vm.syncCookieCloud(authenticated = true, uid = 10001L)
        loaded()
        // The local cookie now equals the one taken from the cloud.
        assertEquals(cookie, HDSkySiteApi(app).currentCookie())
        awaitScreen(LANTERN_BAY)
        // The load backs the cookie up anew; signing out before that answer is back would race it.
        await { HDSkySiteApi(app).cookieUpdatedAtMs() != cloudBefore }

        // Signing out clears the cloud copy too.
        tap("退出登录")
        awaitScreen("先登录 HDSKY")
        assertFalse(runBlocking { portalApi.downloadHDSkyCookie() }.hasCookie)
    }

    @Test
    fun aBodyThatIsNoTorrentIsNotPushed() {
        // A site whose download.php answers an HTML page with 200, in front of the stand-in.
        val front = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // Paths ending in download.php get an HTML page with status 200; every other request
            // is answered from siteStub.page with the parsed query and the request's cookie.
            createContext("/") { exchange ->
                val path = exchange.requestURI.path
                val page = if (path.endsWith("download.php")) "<html><body>下载次数已用完</body></html>".toByteArray()
                else siteStub.page(path, SiteStub.parseForm(exchange.requestURI.rawQuery), exchange.requestHeaders.getFirst("Cookie")).body
                exchange.sendResponseHeaders(200, page.size.toLong())
                exchange.responseBody.use { it.write(page) }
            }
            start()
        }
        // Points the app at the front server; the finally block restores the stub's URL.
        System.setProperty("hdsky.endpoint.site", "http://127.0.0.1:${front.address.port}")
        try {
            show()
            downloaders.addServer(DownloaderKind.QBITTORRENT, "qB", "http://127.0.0.1:9", "", "", "", false)
            loaded()
            tap(LANTERN_BAY)
            await { it.selectedTorrent != null }
            tap("推送到下载器")
            tap("推送")
            // The message names HTTP 200 because the status was a success while the body was not a
            // torrent.
            awaitScreen("种子下载失败：HTTP 200")
            // The failed push leaves no success and no push in progress.
            assertTrue(vm.state.value.pushSuccess == null && !vm.state.value.pushing)
        } finally {
            System.setProperty("hdsky.endpoint.site", siteStub.baseUrl)
            front.stop(0)
        }
    }
}
