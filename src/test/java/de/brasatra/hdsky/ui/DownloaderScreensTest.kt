/*
 * Drives the downloader screens end to end under Robolectric against the qBittorrent and
 * Transmission daemons the companion starts, plus the portal stub for cloud backup. Each test gets
 * a fresh DownloaderViewModel and renders the same composition the page builds from it, then taps,
 * types and long-clicks through Compose semantics nodes. Results are checked on the view model's
 * state, and in places on the daemons' files or APIs. await polls that state, draining the main
 * looper and refreshing the servers about once a second. The helpers build on each other in order:
 * addServer connects a card, seed adds a torrent behind the UI and waits for seeding, openTasks
 * opens the card and narrows its list by search, and openSheet chains all three and opens the task
 * sheet.
 */
package de.brasatra.hdsky.ui

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import de.brasatra.hdsky.data.Daemon
import de.brasatra.hdsky.data.DownloaderApi
import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.data.TestTorrent
import de.brasatra.hdsky.data.loadQbTorrentDetails
import de.brasatra.hdsky.model.DownloadFilterStatus
import de.brasatra.hdsky.model.DownloadSort
import de.brasatra.hdsky.model.DownloadTask
import de.brasatra.hdsky.model.DownloadTaskStatus
import de.brasatra.hdsky.model.DownloaderKind
import de.brasatra.hdsky.model.DownloaderServer
import de.brasatra.hdsky.model.DownloaderUiState
import de.brasatra.hdsky.model.QbTorrentInfoCommand
import de.brasatra.hdsky.ui.screens.AddServerDialog
import de.brasatra.hdsky.ui.screens.AddTorrentDialog
import de.brasatra.hdsky.ui.screens.CloudDownloaderManagerDialog
import de.brasatra.hdsky.ui.screens.DownloadFilterDialog
import de.brasatra.hdsky.ui.screens.DownloaderDetailScreen
import de.brasatra.hdsky.ui.screens.DownloaderHomeScreen
import de.brasatra.hdsky.ui.screens.filteredTasks
import de.brasatra.hdsky.ui.screens.filterStatusForTask
import de.brasatra.hdsky.signInAs
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.portal.PortalStub

/**
 * The downloader jobs D1–D11 through DownloaderViewModel and the downloader screens, against the
 * real qbittorrent-nox and transmission-daemon (and the portal stand-in for the cloud backup).
 */
@RunWith(RobolectricTestRunner::class)
class DownloaderScreensTest {
    /**
     * Started once for the whole class and shared by every test. Torrents one test seeds stay on
     * the daemons for later tests, and the tests keep their seeded names distinct with per-test
     * prefixes.
     */
    companion object {
        private lateinit var qb: Daemon
        private lateinit var tr: Daemon
        private lateinit var portal: PortalStub
        /**
         * Collects the portal stub's log lines; d3 passes the list to signInAs.
         */
        private val printed = mutableListOf<String>()

        @BeforeClass @JvmStatic
        fun start() {
            qb = Daemon.qbittorrent()
            tr = Daemon.transmission()
            portal = PortalStub().start().also { it.log = { line -> printed += line } }
            // Set in @BeforeClass, before show builds any view model, so code that reads this
            // property reaches the stub.
            System.setProperty("hdsky.endpoint.portal", portal.url)
        }

        @AfterClass @JvmStatic
        fun stop() {
            qb.close()
            tr.close()
            portal.close()
        }
    }

    @get:Rule
    val rule = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A second client next to the view model, used to seed torrents and send raw qBittorrent
     * commands without going through the screens.
     */
    private val api = DownloaderApi(app)
    private lateinit var vm: DownloaderViewModel
    /** What the file picker hands back when the add-torrent dialog asks for a file. */
    private var picked: Uri? = null
    /**
     * Compose state for the file the add-torrent dialog shows. The "选择文件" callback copies picked
     * into it, and submitting reads it and then clears it, so the next opening starts with no
     * file.
     */
    private val pickedFile = mutableStateOf<Uri?>(null)

    @Before
    fun show() {
        vm = DownloaderViewModel(app)
        // Runs before every test, so each test starts on a new view model with the home screen
        // showing.
        rule.setContent { DownloaderPage(vm) }
    }

    /** The downloader page as ResourcesScreen puts it together from the view model. */
    @Composable
    private fun DownloaderPage(vm: DownloaderViewModel) {
        val state by vm.state.collectAsState()
        // Detail mode needs detailServerId to match a listed server; if that server is gone, the
        // lookup gives null and the home screen shows instead.
        val server = state.servers.firstOrNull { it.id == state.detailServerId }
        if (server == null) {
            DownloaderHomeScreen(state, { vm.refresh() }, vm::toggleAnalytics, vm::openCloudDownloaderManager, vm::openAddServer, vm::openDetail, vm::deleteServer)
        } else {
            DownloaderDetailScreen(
                server, state, vm::closeDetail, { vm.refresh() }, vm::openAddTorrent, vm::openFilter, vm::controlTasks,
                vm::editTasks, vm::deleteTasks, vm::openTaskDetails, vm::closeTaskDetails, vm::refreshTaskDetails,
                vm::selectTaskDetailsTab, vm::setQbTorrentOption, vm::performQbInfoAction, vm::setQbFilePriority,
                vm::addQbTrackers, vm::editQbTracker, vm::removeQbTracker,
            )
        }
        if (state.addServerVisible) AddServerDialog(vm::closeAddServer, vm::addServer)
        // The add-torrent and filter dialogs need the open detail server, so they only appear
        // while detail mode is on.
        if (state.addTorrentVisible && server != null) {
            AddTorrentDialog(server, pickedFile.value, { pickedFile.value = picked }, vm::closeAddTorrent) { magnet, path, paused ->
                vm.addTorrent(magnet, pickedFile.value, path, paused)
                pickedFile.value = null
            }
        }
        if (state.filterVisible && server != null) {
            DownloadFilterDialog(
                state, server.tasks, vm::closeFilter, vm::setQuery, vm::setSort, vm::setReverse, vm::setStatusFilter,
                vm::setCategoryFilter, vm::setTagFilter, vm::setSavePathFilter, vm::setTrackerFilter, vm::resetFilter,
            )
        }
        if (state.cloudDialogVisible) {
            CloudDownloaderManagerDialog(
                state.cloudConfigs, state.cloudSelectedIds, state.cloudLoading, vm::closeCloudDownloaderManager,
                vm::toggleCloudDownloaderSelection, vm::downloadSelectedCloudDownloaders, vm::deleteSelectedCloudDownloaders,
            )
        }
    }

    /**
     * Fires the OnClick semantics action directly instead of injecting a touch, so the node's
     * position on screen plays no part.
     */
    private fun tap(node: SemanticsNodeInteraction) = node.performSemanticsAction(SemanticsActions.OnClick)
    private fun tap(text: String) = tap(rule.onNodeWithText(text))
    private fun tapIcon(description: String) = tap(rule.onNodeWithContentDescription(description))
    /**
     * Finds the one editable node whose text matches the label or hint and replaces its whole
     * content. onNode fails if more than one node matches.
     */
    private fun type(label: String, text: String) = rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)
    /**
     * A clickable node carrying the title, which is how a server or task card is picked out.
     */
    private fun card(title: String) = rule.onNode(hasText(title) and hasClickAction())

    /**
     * Kept across awaits within a test, so back-to-back waits still trigger at most one refresh
     * per second.
     */
    private var lastPoll = 0L

    /**
     * Waits for the state, refreshing the servers the way the page's 3-second poll does (once a
     * second here), and an open task sheet as its refresh button does.
     */
    private fun await(poll: Boolean = true, done: (DownloaderUiState) -> Boolean) = try {
        // Each wait gets a 30-second budget before the timeout is turned into a state dump.
        rule.waitUntil(30_000) {
            // The view model's results come back through the main looper, which Robolectric runs on demand.
            ShadowLooper.idleMainLooper()
            // Gives the daemons and background calls time to answer between looper drains.
            Thread.sleep(10)
            done(vm.state.value).also {
                // A refresh is only sent while the condition is still false and more than a second
                // has passed since the last one.
                if (poll && !it && System.currentTimeMillis() - lastPoll > 1_000) {
                    lastPoll = System.currentTimeMillis()
                    vm.refresh(autoRefresh = true)
                    // The open task sheet is only refreshed once it has loaded without error, so a
                    // sheet still loading or showing an error is not asked for again.
                    if (vm.state.value.taskDetails?.let { d -> !d.loading && d.error == null } == true) vm.refreshTaskDetails()
                }
            }
        }
    } catch (timeout: ComposeTimeoutException) {
        // On timeout, the error is rethrown with the view model's error, message, task sheet id
        // and error, and each server's name, error message and task titles with statuses.
        val s = vm.state.value
        throw AssertionError(
            "error=${s.error} message=${s.message} sheet=${s.taskDetails?.taskId}: ${s.taskDetails?.error} " +
                s.servers.map { "${it.name} ${it.errorMessage} ${it.tasks.map { t -> "${t.title}/${t.status}" }}" },
            timeout,
        )
    }

    private fun details() = vm.state.value.taskDetails?.details

    /**
     * first() throws if no server has this URL. task() instead returns null when the title is
     * missing, which the waits use to detect a deletion.
     */
    private fun server(daemon: Daemon): DownloaderServer = vm.state.value.servers.first { it.url == daemon.url }
    private fun task(daemon: Daemon, title: String): DownloadTask? = server(daemon).tasks.firstOrNull { it.title == title }

    /** D2's path: the add dialog, then the card connects. */
    private fun addServer(daemon: Daemon) {
        tapIcon("添加下载器")
        // The kind is chosen by its label, leaving out any text field that happens to contain the
        // same text.
        tap(rule.onNode(hasText(daemon.kind.label) and hasClickAction() and !hasSetTextAction()))
        type("名称", daemon.kind.name)
        // The address field is found by the kind's default URL hint.
        type(daemon.kind.defaultBaseUrlHint, daemon.url)
        type("用户名", Daemon.USER)
        type("密码", Daemon.PASSWORD)
        tap("添加")
        await { it.servers.any { s -> s.url == daemon.url && s.connected } }
    }

    private fun seed(daemon: Daemon, name: String, torrent: TestTorrent = TestTorrent(daemon.data, name)): DownloadTask {
        // The magnet is left empty and the torrent file's URI is given. The save path is the same
        // daemon.data the TestTorrent is built on, and the task is not paused, so the wait below
        // expects SEEDING and never a download.
        runBlocking { api.addTorrent(daemon.server, "", Uri.fromFile(torrent.file(daemon.home)), daemon.data.path, false) }
        await { task(daemon, name)?.status == DownloadTaskStatus.SEEDING }
        // The !! holds because the await has just seen this task.
        return task(daemon, name)!!
    }

    /** Opens the server's task list, narrowed by the filter dialog's search to [query]. */
    private fun openTasks(daemon: Daemon, query: String) {
        tap(card(daemon.kind.name))
        tapIcon("过滤")
        type("搜索", query)
        tap("完成")
    }

    /**
     * A long press selects the card, which the batch actions in the overflow menu then apply to.
     */
    private fun select(title: String) = card(title).performTouchInput { longClick() }

    private fun batch(action: String) {
        tapIcon("更多操作")
        tap(action)
    }

    @Test
    fun d1d2_addServersWithLiveStatusAndAnalytics_refuseAddressWithoutScheme_deleteServer() {
        tapIcon("添加下载器")
        // The address has no scheme, so the add is refused with the error below and no server is
        // stored.
        type(DownloaderKind.QBITTORRENT.defaultBaseUrlHint, "127.0.0.1:8080")
        tap("添加")
        rule.waitForIdle()
        assertEquals("服务器地址必须以 http:// 或 https:// 开头", vm.state.value.error)
        assertTrue(vm.state.value.servers.isEmpty())
        // Closes the dialog that stays open after the refusal.
        tap("取消")

        for (daemon in listOf(qb, tr)) {
            addServer(daemon)
            seed(daemon, "live-${daemon.kind}")
            // The poll brings the new task into the card's counts.
            await { server(daemon).stats.torrentTotal == server(daemon).tasks.size && server(daemon).stats.seeding > 0 }
            // The card's text must show the same seeding count the server's stats hold.
            rule.onNode(hasText(daemon.kind.name) and hasText("做种 ${server(daemon).stats.seeding}", substring = true)).assertExists()
        }
        tapIcon("显示统计")
        val list = rule.onNode(hasScrollToNodeAction())
        // Each server's card must be able to show its live statistics block once analytics is on;
        // scrolling fails if a card's block is missing.
        for (daemon in listOf(tr, qb)) list.performScrollToNode(hasText(daemon.kind.name) and hasText("实时统计"))

        // qb was added first, so the first "更多" button belongs to its card; the assertions below
        // expect only tr to remain.
        tap(rule.onAllNodesWithContentDescription("更多")[0])
        tap("Delete")
        tap("删除")
        rule.waitForIdle()
        assertEquals(listOf(tr.url), vm.state.value.servers.map { it.url })
        // The list is saved: a new view model reads the remaining server back.
        assertEquals(listOf(tr.url), DownloaderViewModel(app).state.value.servers.map { it.url })
    }

    @Test
    fun d3_backUpRestoreAndDeleteServerConfigsInTheCloud() {
        runBlocking {
            val portalApi = PortalApi(app)
            // Signs in through the portal stub, so adding a server below also backs it up in the
            // cloud.
            portalApi.signInAs("10001", printed)
        }
        // Only a signed-in add leaves a cloud copy of the server for the restore below.
        addServer(qb)
        // The new server was backed up; a fresh install (the local server deleted) restores it.
        tap(rule.onAllNodesWithContentDescription("更多")[0])
        tap("Delete")
        tap("删除")
        tapIcon("云下载器管理")
        await { !it.cloudLoading && it.cloudConfigs.any { c -> c.url == qb.url } }
        tap(card(qb.kind.name))
        tap("下载到本机")
        // The restored entry must come back connected and with its password, not only its address.
        await { it.servers.singleOrNull()?.let { s -> s.url == qb.url && s.connected && s.password == Daemon.PASSWORD } == true }
        assertEquals("已下载 1 个下载器配置", vm.state.value.message)

        tapIcon("云下载器管理")
        await { !it.cloudLoading && it.cloudConfigs.isNotEmpty() }
        // Index 0 is the restored server's card on the home screen behind the dialog, so index 1
        // picks the cloud entry.
        tap(rule.onAllNodes(hasText(qb.kind.name) and hasClickAction())[1])
        tap("删除云端")
        tap("删除")
        await { !it.cloudLoading && it.cloudConfigs.isEmpty() }
        // The portal itself is asked, so the empty list is not only the dialog's view.
        assertTrue(runBlocking { PortalApi(app).get("/api/portal/downloader-configs") }.getJSONArray("configs").length() == 0)
    }

    /**
     * Reads the titles in semantics order, skipping text fields, so the search box with the same
     * prefix is not counted. Only items the lazy list has composed are seen.
     */
    private fun titles(prefix: String) =
        rule.onAllNodes(hasText(prefix, substring = true) and hasClickAction() and !hasSetTextAction()).fetchSemanticsNodes()
            .map { node -> node.config[SemanticsProperties.Text].first { it.text.startsWith(prefix) }.text }

    @Test
    fun d4_taskListFilterSortAndSearch() {
        for (daemon in listOf(qb, tr)) {
            addServer(daemon)
            // This task gets a 96 KiB payload so the size sort can tell the two tasks apart.
            val big = seed(daemon, "sort-b-${daemon.kind}", TestTorrent(daemon.data, "sort-b-${daemon.kind}", 96 * 1024))
            val small = seed(daemon, "sort-a-${daemon.kind}")
            openTasks(daemon, "sort-")
            tapIcon("过滤")
            tap(rule.onNode(hasText("排序方式") and hasClickAction()))
            tap("名称")
            // The name sort puts sort-a before sort-b.
            assertEquals(small.title, titles("sort-").first())
            tap(rule.onNode(isToggleable()))
            // Turning reverse on puts the sort-b task first.
            assertEquals(big.title, titles("sort-").first())
            tap(rule.onNode(hasText("排序方式") and hasClickAction()))
            tap("大小")
            // Reverse is still on, and the size sort runs descending (see the unit test at the
            // end), so the smaller task comes first.
            assertEquals(small.title, titles("sort-").first())
            tap(rule.onNode(hasText("暂停下载", substring = true) and hasClickAction()))
            // Both tasks are seeding, so the paused-downloading filter leaves nothing.
            assertEquals(emptyList<String>(), titles("sort-"))
            tap(rule.onNode(hasText("做种 (", substring = true) and hasClickAction()))
            type("搜索", "sort-b")
            // The seeding filter and the search combine, leaving only the sort-b task.
            assertEquals(listOf(big.title), titles("sort-"))
            tap("重置")
            // Both are listed again. The screen holds about one card, and the list keeps its place on the card it
            // showed (items are keyed), so each is scrolled to.
            val list = rule.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("sort-", substring = true)))
            listOf(small, big).forEach { task -> list.performScrollToNode(hasText(task.title)) }
            tap("完成")
            // Back to the home screen, so the next daemon's card can be opened.
            tapIcon("返回")
        }
    }

    @Test
    fun d5_pauseResumeOneTaskThenBatchStartPauseReannounceRecheck() {
        for (daemon in listOf(qb, tr)) {
            addServer(daemon)
            val task = seed(daemon, "ctl-${daemon.kind}")
            openTasks(daemon, task.title)
            // The task row's own pause and resume buttons, before the same states are reached
            // through a selection and the batch menu.
            tapIcon("暂停")
            await { task(daemon, task.title)?.status == DownloadTaskStatus.PAUSED }
            tapIcon("继续")
            await { task(daemon, task.title)?.status == DownloadTaskStatus.SEEDING }
            for ((action, status) in listOf("暂停" to DownloadTaskStatus.PAUSED, "开始/继续" to DownloadTaskStatus.SEEDING)) {
                select(task.title)
                batch(action)
                await { task(daemon, task.title)?.status == status }
            }
            // Recheck and reannounce leave no status to see, so only the confirmation message is
            // checked.
            for (action in listOf("重新校验", "重新汇报")) {
                select(task.title)
                batch(action)
                await { it.message == "${action}命令已发送" }
            }
            tapIcon("返回")
        }
    }

    @Test
    fun d6_deleteTasksWithAndWithoutFilesByTheDeleteOptions() {
        for (daemon in listOf(qb, tr)) {
            addServer(daemon)
            // Three seeding tasks, one per delete variant, are checked in the order listed.
            val names = listOf("keep", "noseed", "files").map { seed(daemon, "$it-${daemon.kind}").title }
            tap(card(daemon.kind.name))
            // Options: 0 reannounce first, 1 delete files when no seeds, 2 include seeding tasks, 3 delete files.
            for ((index, name) in names.withIndex()) {
                tapIcon("过滤")
                type("搜索", name)
                tap("完成")
                // The first task also tries the delete without "include seeding tasks"; it must be
                // refused and the task kept.
                if (index == 0) {
                    // A seeding task is left out unless the options include seeding tasks.
                    tapIcon("删除")
                    tap("确定")
                    rule.waitForIdle()
                    assertEquals("未选择需要删除的任务", vm.state.value.error)
                    assertTrue(task(daemon, name) != null)
                }
                tapIcon("删除")
                // Looked up after the dialog opens. The indices follow the option order in the
                // comment above.
                val options = rule.onAllNodes(isToggleable())
                tap(options[2])
                if (index == 1) tap(options[1])
                if (index == 2) tap(options[3])
                tap("确定")
                await { task(daemon, name) == null }
                // Only the first task, deleted without either file option, keeps its payload on
                // disk; the other two must lose it.
                rule.waitUntil(10_000) { File(daemon.data, name).exists() == (index == 0) }
            }
            tapIcon("返回")
        }
    }

    @Test
    fun d7_editSavePathCategoryTagsAndSpeedLimits() {
        for (daemon in listOf(qb, tr)) {
            addServer(daemon)
            val task = seed(daemon, "edit-${daemon.kind}")
            // An existing directory on the daemon's host to move the task to.
            val moved = File(daemon.home, "moved-ui").apply { mkdirs() }
            openTasks(daemon, task.title)
            for ((action, fields) in listOf(
                "更改路径" to listOf("保存目录" to moved.path),
                "更改分类" to listOf("分类" to "电影"),
                "编辑标签" to listOf("添加标签" to "hd，x"),
                "种子限速" to listOf("下载限速 KB/s" to "100", "上传限速 KB/s" to "50"),
            )) {
                select(task.title)
                batch(action)
                fields.forEach { (label, value) -> type(label, value) }
                tap("确定")
                await { it.message == "${action}已完成" }
            }
            // The move and the tags show up in the listed task only after a poll, so this is
            // awaited rather than read once.
            await { task(daemon, task.title)!!.let { t -> File(t.savePath) == moved && t.tags == "hd, x" } }
            val edited = task(daemon, task.title)!!
            assertTrue(File(moved, task.title).exists())
            // Category and the limits are only checked for qBittorrent. Limits are typed in KB/s
            // and read back in bytes, so 100 and 50 become 102400 and 51200.
            if (daemon.kind == DownloaderKind.QBITTORRENT) {
                assertEquals("电影", edited.category)
                val details = runBlocking { api.loadQbTorrentDetails(qb.server, task.id) }
                assertEquals(100L * 1024 to 50L * 1024, details.downloadLimit to details.uploadLimit)
            }
            tapIcon("返回")
        }
    }

    @Test
    fun d8_addTorrentByMagnetPausedAndByTorrentFile() {
        for (daemon in listOf(qb, tr)) {
            addServer(daemon)
            tap(card(daemon.kind.name))
            // A 40-character hex info hash made of 20 repeats, different per daemon so the two
            // magnets never clash.
            val hash = (if (daemon.kind == DownloaderKind.QBITTORRENT) "cd" else "ef").repeat(20)
            tapIcon("添加种子")
            type("种子链接", "magnet:?xt=urn:btih:$hash&dn=mag-${daemon.kind}")
            // The dialog's only switch is the paused option, so the magnet must show up as PAUSED.
            tap(rule.onNode(isToggleable()))
            tap("添加")
            // Without metadata the daemon may list the task by hash or by the magnet's name, so
            // either counts. first() is this daemon's server, because the last loop ended by
            // deleting the previous one.
            await { it.servers.first().tasks.any { t -> (t.id == hash || t.title == "mag-${daemon.kind}") && t.status == DownloadTaskStatus.PAUSED } }

            val torrent = TestTorrent(daemon.data, "file-${daemon.kind}")
            // Set before the dialog opens: its pick callback copies this URI into pickedFile.
            picked = Uri.fromFile(torrent.file(daemon.home))
            tapIcon("添加种子")
            tap("选择文件")
            // The dialog shows "已选择" once a file is held.
            rule.onNodeWithText("已选择").assertExists()
            tap("添加")
            await { task(daemon, torrent.name)?.status == DownloadTaskStatus.SEEDING }
            tapIcon("返回")
            // The server is removed so the next iteration starts with a single server.
            tap(rule.onAllNodesWithContentDescription("更多")[0])
            tap("Delete")
            tap("删除")
        }
    }

    /** Adds the qBittorrent server, seeds [name] and opens its tool sheet. */
    private fun openSheet(name: String, torrent: TestTorrent = TestTorrent(qb.data, name)): DownloadTask {
        addServer(qb)
        val task = seed(qb, name, torrent)
        openTasks(qb, name)
        tap(card(name))
        // The sheet has loaded once its details carry the task's hash.
        await { details()?.hash == task.id }
        return task
    }

    @Test
    fun d9_qbTaskDetailsOptionTogglesAndInfoActions() {
        openSheet("info-qb")
        // The switches: 0 自动管理, 1 顺序下载, 2 首尾块优先, 3 超级做种, 4 强制开始.
        val switches = rule.onAllNodes(isToggleable())
        tap(switches[1])
        await { details()!!.sequentialDownload }
        tap(switches[2])
        await { details()!!.firstLastPiecePriority }
        tap(switches[4])
        await { details()!!.forceStart }

        val moved = File(qb.home, "moved-info").apply { mkdirs() }
        for ((fields, button) in listOf(
            listOf("名称" to "renamed-qb") to "重命名",
            listOf("保存位置" to moved.path) to "更改位置",
            listOf("分类" to "剧集") to "设置分类",
            listOf("标签" to "a,b") to "设置标签",
            listOf("下载限速" to "64", "上传限速" to "32") to "应用限速",
            listOf("分享率" to "2", "做种时间（分钟）" to "120") to "应用分享限制",
        )) {
            // Each pair fills its fields and then presses its own button, so six separate actions
            // are sent.
            fields.forEach { (label, value) -> type(label, value) }
            tap(button)
        }
        await { state ->
            state.taskDetails?.details?.let {
                // The tags "a,b" come back as "a, b". The limits 64 and 32 come back in bytes
                // (65536 and 32768), and the sharing limits as ratio 2.0 and 120 minutes.
                it.name == "renamed-qb" && File(it.savePath) == moved && it.category == "剧集" && it.tags == "a, b" &&
                    it.downloadLimit == 64L * 1024 && it.uploadLimit == 32L * 1024 && it.ratioLimit == 2.0 && it.seedingTimeLimitMinutes == 120L
            } == true
        }
        tap("重新汇报")
        await { it.message == "重新汇报命令已发送" }

        // The queue buttons answer once qBittorrent's queueing is on: no error comes back.
        api.qbCommand(qb.server, "/api/v2/app/setPreferences", "", mapOf("json" to "{\"queueing_enabled\":true}"))
        tap("置顶")
        // Passes only if no error appears on the sheet within 3 seconds.
        assertThrows(ComposeTimeoutException::class.java) { rule.waitUntil(3_000) { vm.state.value.taskDetails?.error != null } }
        // Queueing is turned off again, so later tests see the daemon as before.
        api.qbCommand(qb.server, "/api/v2/app/setPreferences", "", mapOf("json" to "{\"queueing_enabled\":false}"))

        // The document that the system's "create document" picker hands back.
        val document = Uri.parse("content://de.brasatra.hdsky.test/export.torrent")
        // Robolectric's shadow content resolver sends anything written to this URI into exported.
        val exported = ByteArrayOutputStream().also { shadowOf(app.contentResolver).registerOutputStream(document, it) }
        vm.performQbInfoAction(QbTorrentInfoCommand.Export(document))
        // No poll here, so no refresh runs while the export is written. An error on the sheet also
        // ends the wait, and the assertion below then reports it.
        await(poll = false) { it.message == "种子已导出" || it.taskDetails?.error != null }
        assertEquals("种子已导出", vm.state.value.message)
        // ISO-8859-1 maps each byte to one character, so the binary file decodes intact. A
        // bencoded torrent holds the key "info" as "4:info".
        assertTrue(String(exported.toByteArray(), Charsets.ISO_8859_1).contains("4:info"))
    }

    @Test
    fun d10_qbTrackersViewAddEditRemove() {
        openSheet("trackers-qb")
        // Opens the sheet's tracker tab.
        tap("服务器")
        val first = "http://127.0.0.1:1/announce"
        val second = "http://127.0.0.1:2/announce"
        tapIcon("添加 Tracker")
        type("Tracker 地址", first)
        tap("添加")
        await { details()!!.trackers.any { it.url == first } }
        rule.onNodeWithText(first).assertExists()

        // The edit buttons are taken to follow the tracker list in order, so the tracker's
        // position picks its button.
        tap(rule.onAllNodesWithContentDescription("编辑")[details()!!.trackers.indexOfFirst { it.url == first }])
        type("Tracker 地址", second)
        tap("保存")
        await { details()!!.trackers.map { it.url }.let { second in it && first !in it } }

        val trackers = details()!!.trackers
        val deletes = rule.onAllNodesWithContentDescription("删除")
        // The sheet's tracker rows come after the task row's own delete button.
        tap(deletes[deletes.fetchSemanticsNodes().size - trackers.size + trackers.indexOfFirst { it.url == second }])
        tap("删除")
        await { details()!!.trackers.none { it.url == second } }
    }

    @Test
    fun d11_qbPeersFilesAndFilePriority() {
        val name = "peers-qb"
        val torrent = TestTorrent(qb.data, name)
        val task = openSheet(name, torrent)
        runBlocking {
            // A slow upload keeps Transmission downloading, and so connected, while the peers show.
            api.qbCommand(qb.server, "/api/v2/torrents/setUploadLimit", task.id, mapOf("limit" to "1024"))
            // Transmission adds the same torrent into an empty directory, so it has to download
            // from qBittorrent.
            api.addTorrent(tr.server, "", Uri.fromFile(torrent.file(tr.home)), File(tr.home, "leech").apply { mkdirs() }.path, false)
            // qBittorrent is pointed at Transmission's peer port directly, since no tracker brings
            // them together.
            api.qbCommand(qb.server, "/api/v2/torrents/addPeers", task.id, mapOf("peers" to "127.0.0.1:${tr.peerPort}"))
        }
        tap("用户")
        await { details()!!.peers.any { it.client.contains("Transmission") } }
        // The peer row shows the address and the client together.
        rule.onNodeWithText("127.0.0.1 · Transmission", substring = true).assertExists()

        tap("文件")
        // The torrent has a single file, so there is a single switch to select it.
        tap(rule.onNode(isToggleable()))
        tap("更改优先级")
        // The dialog's choices: 不下载, 正常, 高, 最高.
        tap(rule.onAllNodes(isSelectable())[3])
        tap("应用")
        // qBittorrent reports the highest file priority as 7.
        await { details()!!.files.single().priority == 7 }
    }

    @Test
    fun taskFilterStatusSortAndSearchRules() {
        val tasks = listOf(
            DownloadTask("1", "Bravo", DownloadTaskStatus.PAUSED, "pausedUP", 1f, 1, 5, category = "Movies", tags = "hd, x", savePath = "/data/m"),
            DownloadTask("2", "alpha", DownloadTaskStatus.DOWNLOADING, "stalledDL", 0.2f, 3, 9, category = "tv", trackerAddress = "t.example"),
            DownloadTask("3", "Charlie", DownloadTaskStatus.PAUSED, "stopped", 0.5f, 2, 1),
            DownloadTask("4", "delta", DownloadTaskStatus.OTHER, "missingFiles", 0f, 0, 7, tags = "hd"),
            DownloadTask("5", "echo", DownloadTaskStatus.SEEDING, "queuedUP", 1f, 4, 3),
        )
        // Each task's raw state picks its filter status: pausedUP is paused uploading, stalledDL
        // is downloading, stopped is paused downloading, missingFiles is an error, and queuedUP is
        // queued.
        assertEquals(
            listOf(DownloadFilterStatus.PAUSED_UPLOADING, DownloadFilterStatus.DOWNLOADING, DownloadFilterStatus.PAUSED_DOWNLOADING, DownloadFilterStatus.ERROR, DownloadFilterStatus.QUEUED),
            tasks.map(::filterStatusForTask),
        )
        fun ids(state: DownloaderUiState) = filteredTasks(tasks, state).map { it.id }.joinToString("")
        // The default order matches the fifth constructor argument, 4, 3, 2, 1, 0, in descending
        // order.
        assertEquals("52314", ids(DownloaderUiState()))
        // Names are sorted ignoring case: alpha, Bravo, Charlie, delta, echo.
        assertEquals("21345", ids(DownloaderUiState(sort = DownloadSort.NAME)))
        assertEquals("54312", ids(DownloaderUiState(sort = DownloadSort.NAME, reverse = true)))
        // This matches the last positional numbers, 9, 7, 5, 3, 1, in descending order.
        assertEquals("24153", ids(DownloaderUiState(sort = DownloadSort.SIZE)))
        // Progress is sorted descending. Tasks 1 and 5 both stand at 1, and keep their input
        // order.
        assertEquals("15324", ids(DownloaderUiState(sort = DownloadSort.PROGRESS)))
        // Search covers title, category, tags, path and tracker, ignoring case; filters combine.
        assertEquals("1", ids(DownloaderUiState(query = "movie")))
        assertEquals("2", ids(DownloaderUiState(query = "T.EXAMPLE")))
        // Tasks 1 ("hd, x") and 4 ("hd") both carry the tag hd.
        assertEquals("14", ids(DownloaderUiState(tagFilter = "hd")))
        assertEquals("4", ids(DownloaderUiState(tagFilter = "hd", statusFilter = DownloadFilterStatus.ERROR)))
        assertEquals("3", ids(DownloaderUiState(statusFilter = DownloadFilterStatus.PAUSED_DOWNLOADING)))
        // Task 2 is the only one in the tv category and has no save path, so adding the /data
        // filter leaves nothing.
        assertEquals("", ids(DownloaderUiState(categoryFilter = "tv", savePathFilter = "/data")))
    }
}
