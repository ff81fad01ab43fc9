/*
 * Runs DownloaderApi against real qBittorrent and Transmission daemons that start once for the
 * class and are shared by all its tests. Most tests loop over both daemons. The helpers add a
 * torrent from a file, then read refresh again and again until the task with a given title reaches
 * the wanted state. Task names carry the job and the daemon kind, so tasks from different tests do
 * not collide. The qBittorrent details test also adds the same torrent to Transmission and
 * connects the two, so the peers list shows a real client.
 */
package de.brasatra.hdsky.data

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import de.brasatra.hdsky.model.DownloadTask
import de.brasatra.hdsky.model.DownloadTaskStatus
import de.brasatra.hdsky.model.DownloaderKind
import de.brasatra.hdsky.model.DownloaderServer
import de.brasatra.hdsky.model.DownloaderTaskAction
import de.brasatra.hdsky.model.DownloaderTaskEdit
import de.brasatra.hdsky.model.DownloaderTaskEditKind
import de.brasatra.hdsky.model.TaskDeleteOptions
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The downloader jobs through DownloaderApi against the real qbittorrent-nox and transmission-daemon. */
@RunWith(RobolectricTestRunner::class)
class DownloaderDaemonTest {
    companion object {
        /**
         * Set in start and closed in stop, so they live across every test; tasks from an earlier
         * test stay on the daemon for later ones.
         */
        private lateinit var qb: Daemon
        private lateinit var tr: Daemon

        @BeforeClass @JvmStatic
        fun start() {
            qb = Daemon.qbittorrent()
            tr = Daemon.transmission()
        }

        @AfterClass @JvmStatic
        fun stop() {
            qb.close()
            tr.close()
        }
    }

    /**
     * One DownloaderApi on the Robolectric application context serves both daemons; each call
     * names its server.
     */
    private val api = DownloaderApi(ApplicationProvider.getApplicationContext())

    private fun refresh(daemon: Daemon) = runBlocking { api.refresh(daemon.server) }

    /**
     * Adds the torrent from its file under the daemon's home, saving into dir, which defaults to
     * the daemon's data directory; the magnet case calls addTorrent directly.
     */
    private fun add(daemon: Daemon, torrent: TestTorrent, dir: File = daemon.data, paused: Boolean = false) =
        runBlocking { api.addTorrent(daemon.server, "", Uri.fromFile(torrent.file(daemon.home)), dir.path, paused) }

    /**
     * Looks the task up by title on each refresh and passes it to done, which gets null while the
     * task is not listed yet.
     */
    private fun awaitTask(daemon: Daemon, name: String, done: (DownloadTask?) -> Boolean): DownloadTask? =
        awaitValue({ refresh(daemon).tasks.firstOrNull { it.title == name } }, done)

    /**
     * The trailing assertion fails the test if the wait ended without the task seeding.
     */
    private fun addSeeding(daemon: Daemon, name: String, torrent: TestTorrent = TestTorrent(daemon.data, name)): DownloadTask {
        add(daemon, torrent)
        return awaitTask(daemon, name) { it?.status == DownloadTaskStatus.SEEDING }!!
            .also { assertEquals(DownloadTaskStatus.SEEDING, it.status) }
    }

    /**
     * Reads downloadLimit, downloadLimited and uploadLimit straight from Transmission's
     * torrent-get by calling DownloaderApi's transmissionRpc through reflection with access checks
     * off; the task id is sent as a number.
     */
    private fun transmissionTorrent(id: String): JSONObject {
        val rpc = DownloaderApi::class.java.getDeclaredMethod(
            "transmissionRpc", DownloaderServer::class.java, String::class.java, JSONObject::class.java
        ).apply { isAccessible = true }
        val arguments = JSONObject().put("ids", JSONArray(listOf(id.toInt())))
            .put("fields", JSONArray(listOf("downloadLimit", "downloadLimited", "uploadLimit")))
        return (rpc.invoke(api, tr.server, "torrent-get", arguments) as JSONObject).getJSONArray("torrents").getJSONObject(0)
    }

    @Test
    fun loginListAddByFileAndMagnetThenPauseResumeRecheckReannounce() {
        for (daemon in listOf(qb, tr)) {
            // A wrong password must make refresh throw DownloaderApiException.
            assertThrows(DownloaderApiException::class.java) {
                runBlocking { api.refresh(daemon.server.copy(password = "wrong")) }
            }
            val task = addSeeding(daemon, "seed-${daemon.kind}")
            // A magnet with a 40-character hash is added paused, with no file. The wait accepts
            // the task listed either by its dn name or by the hash as id.
            runBlocking { api.addTorrent(daemon.server, "magnet:?xt=urn:btih:${"ab".repeat(20)}&dn=magnet-${daemon.kind}", null, "", true) }
            val server = awaitValue({ refresh(daemon) }) { s -> s.tasks.any { it.title.startsWith("magnet-") || it.id == "ab".repeat(20) } }
            assertTrue(server.connected && server.version.isNotBlank())
            // The server's stats must agree with its task list.
            assertEquals(server.tasks.size, server.stats.torrentTotal)
            assertEquals(server.tasks.count { it.status == DownloadTaskStatus.SEEDING }, server.stats.seeding)
            // Compared as File objects, so a trailing separator in the daemon's reply does not
            // matter.
            assertEquals(File(daemon.data.path), File(task.savePath))

            // Each action is followed by a wait for its expected status; on a complete torrent,
            // recheck and reannounce must end back at seeding.
            for ((action, status) in listOf(
                DownloaderTaskAction.PAUSE to DownloadTaskStatus.PAUSED,
                DownloaderTaskAction.START to DownloadTaskStatus.SEEDING,
                DownloaderTaskAction.RECHECK to DownloadTaskStatus.SEEDING,
                DownloaderTaskAction.REANNOUNCE to DownloadTaskStatus.SEEDING,
            )) {
                runBlocking { api.controlTasks(server, listOf(task.id), action) }
                assertEquals("${daemon.kind} $action", status, awaitTask(daemon, task.title) { it?.status == status }?.status)
            }
        }
    }

    @Test
    fun editLocationCategoryTagsAndSpeedLimits() {
        for (daemon in listOf(qb, tr)) {
            val task = addSeeding(daemon, "edit-${daemon.kind}")
            val moved = File(daemon.home, "moved").apply { mkdirs() }
            val edits = listOf(
                DownloaderTaskEdit(DownloaderTaskEditKind.PATH, moved.path),
                DownloaderTaskEdit(DownloaderTaskEditKind.CATEGORY, "电影"),
                DownloaderTaskEdit(DownloaderTaskEditKind.TAGS, "hd,x"),
                DownloaderTaskEdit(DownloaderTaskEditKind.LIMIT, "100", "50"),
            )
            // Each edit is its own call, in order: path, category, tags, then limits of 100 down
            // and 50 up.
            edits.forEach { runBlocking { api.editTasks(daemon.server, listOf(task.id), it) } }
            // Tags written as "hd,x" are read back as "hd, x".
            val edited = awaitTask(daemon, task.title) { File(it!!.savePath) == moved && it.tags == "hd, x" }!!
            assertEquals(File(moved.path), File(edited.savePath))
            assertTrue(File(moved, task.title).exists())
            assertEquals("hd, x", edited.tags)
            if (daemon.kind == DownloaderKind.QBITTORRENT) {
                assertEquals("电影", edited.category)
                val details = runBlocking { api.loadQbTorrentDetails(qb.server, task.id) }
                // qBittorrent reports the limits in bytes per second: 100 × 1024 = 102,400 and 50
                // × 1024 = 51,200.
                assertEquals(100L * 1024, details.downloadLimit)
                assertEquals(50L * 1024, details.uploadLimit)
            } else {
                // Transmission keeps category and tags as one label list; the tags edit replaced it
                assertEquals("hd", edited.category)
                val limits = transmissionTorrent(task.id)
                // Transmission holds the same download limit as 100, with downloadLimited switched
                // on.
                assertEquals(100, limits.getInt("downloadLimit"))
                assertTrue(limits.getBoolean("downloadLimited"))
                assertEquals(50, limits.getInt("uploadLimit"))
            }
        }
    }

    @Test
    fun deleteKeepsOrRemovesFilesPerTask() {
        for (daemon in listOf(qb, tr)) {
            val keep = addSeeding(daemon, "keep-${daemon.kind}")
            val drop = addSeeding(daemon, "drop-${daemon.kind}")
            runBlocking {
                // deleteFiles is false for the batch, but the last argument names drop as a task
                // whose files go too, so keep's data stays and drop's is removed.
                api.deleteTasks(daemon.server, listOf(keep.id, drop.id), TaskDeleteOptions(deleteFiles = false), setOf(drop.id))
            }
            val left = awaitValue({ refresh(daemon).tasks.map { it.title } }) { keep.title !in it && drop.title !in it }
            assertFalse(keep.title in left || drop.title in left)
            // The files can go later than the task, so this check is polled too.
            assertTrue(awaitValue({ !File(daemon.data, drop.title).exists() }) { it })
            assertTrue(File(daemon.data, keep.title).exists())
        }
    }

    @Test
    fun qbDetailsTrackersPeersFilesTagsAndShareLimits() {
        val name = "details"
        val torrent = TestTorrent(qb.data, name)
        val task = addSeeding(qb, name, torrent)
        val hash = task.id
        runBlocking {
            // A slow upload keeps Transmission downloading, and so connected, while the peers are read
            api.setQbTorrentLimits(qb.server, hash, 0, 1)
            add(tr, torrent, File(tr.home, "leech").apply { mkdirs() })
            // Gives qBittorrent Transmission's peer port on this host, so the two connect.
            api.qbCommand(qb.server, "/api/v2/torrents/addPeers", hash, mapOf("peers" to "127.0.0.1:${tr.peerPort}"))

            api.addQbTrackers(qb.server, hash, "http://127.0.0.1:1/announce")
            // The edit swaps the first URL for the second; afterwards the first must be gone.
            api.editQbTracker(qb.server, hash, "http://127.0.0.1:1/announce", "http://127.0.0.1:2/announce")
            var trackers = api.loadQbTorrentDetails(qb.server, hash).trackers.map { it.url }
            assertTrue("http://127.0.0.1:2/announce" in trackers && "http://127.0.0.1:1/announce" !in trackers)
            api.removeQbTracker(qb.server, hash, "http://127.0.0.1:2/announce")
            trackers = api.loadQbTorrentDetails(qb.server, hash).trackers.map { it.url }
            assertFalse("http://127.0.0.1:2/announce" in trackers)

            // Gives file index 0 priority 7 and sets a ratio limit of 2.0 and a seeding limit of
            // 120 minutes, all read back below.
            api.setQbFilePriority(qb.server, hash, listOf(0), 7)
            api.setQbShareLimits(qb.server, hash, 2.0, 120, -2)
            api.setQbTorrentTags(qb.server, hash, "a,b")
            // Setting tags replaces the whole set: after a,b and then b,c only "b, c" remains.
            api.setQbTorrentTags(qb.server, hash, "b,c")
            val details = api.loadQbTorrentDetails(qb.server, hash)
            assertEquals(name, details.files.single().name)
            assertEquals(7, details.files.single().priority)
            assertEquals(2.0, details.ratioLimit, 0.0)
            assertEquals(120L, details.seedingTimeLimitMinutes)
            assertEquals("b, c", details.tags)
        }
        // Peers are read after the runBlocking block ends, polling until a peer reports a client
        // name, which must be Transmission's at 127.0.0.1.
        val peers = awaitValue({ runBlocking { api.loadQbTorrentDetails(qb.server, hash) }.peers }) { it.any { peer -> peer.client.isNotBlank() } }
        assertEquals("127.0.0.1", peers.single().ip)
        assertTrue(peers.toString(), peers.single().client.contains("Transmission"))
    }
}
