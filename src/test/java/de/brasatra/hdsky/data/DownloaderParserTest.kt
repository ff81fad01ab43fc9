/*
 * Tests the pure parsing functions that turn qBittorrent and Transmission JSON replies into tasks,
 * status counts and analytics, plus downloader URL normalisation, with no network involved. Each
 * test builds the JSON inline, passes it straight to the parser and compares the resulting fields.
 * The Robolectric runner lets the Android org.json classes run on the JVM.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.DownloadTaskStatus
import de.brasatra.hdsky.model.DownloaderKind
import de.brasatra.hdsky.model.DownloaderServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DownloaderParserTest {
    /**
     * Shared qBittorrent record without credentials; the Transmission test reuses it with the kind
     * changed.
     */
    private val server = DownloaderServer(id = "s", kind = DownloaderKind.QBITTORRENT, name = "qb", url = "http://127.0.0.1:8080")

    @Test
    fun qbittorrentStatesPlaceholdersTrackerAndTotals() {
        // A covers pausedUP with empty category and tags, B covers stalledUP with a tracker URL
        // that has mixed case, a port and a query, and C carries only a queued state and partial
        // progress.
        val torrents = JSONArray(
            """[
            {"hash":"a","name":"A","state":"pausedUP","progress":1,"downloaded":100,"uploaded":7,"category":"","tags":"","added_on":5},
            {"hash":"b","name":"B","state":"stalledUP","progress":1,"downloaded":50,"completed":80,"dlspeed":3,"upspeed":4,"category":"tv",
             "tracker":"https://Tracker.Example.org:443/announce?passkey=x","num_seeds":2,"num_leechs":1},
            {"hash":"c","name":"C","state":"queuedDL","progress":0.2}]"""
        )
        // The two objects hold the current speeds and free space and the all-time totals; "/srv"
        // is the default save path passed through unchanged.
        val parsed = parseQbServer(
            server, "v4.5.2", JSONObject("""{"dl_info_speed":3,"up_info_speed":4,"free_space_on_disk":9}"""),
            JSONObject("""{"all_time_dl":10,"all_time_ul":1000}"""), torrents, "/srv"
        )
        // The expected state mapping: pausedUP becomes PAUSED, stalledUP becomes SEEDING and
        // queuedDL becomes QUEUED.
        assertEquals(listOf(DownloadTaskStatus.PAUSED, DownloadTaskStatus.SEEDING, DownloadTaskStatus.QUEUED), parsed.tasks.map { it.status })
        val (a, b) = parsed.tasks
        // Empty category and tags become the two placeholder labels, and added_on stays in
        // seconds.
        assertEquals(listOf("A", "未分类", "无标签", "5"), listOf(a.title, a.category, a.tags, a.addedAtSeconds.toString()))
        // The tracker is reduced to its lowercased host without scheme, port or query, and peers
        // are shown as seeds / leechers.
        assertEquals(listOf("tracker.example.org", "2 / 1"), listOf(b.trackerAddress, b.peers))
        assertEquals(listOf(1, 1, 1, 3), parsed.stats.run { listOf(paused, seeding, queued, torrentTotal) })
        // Totals never fall below the per-task sums: download 100 + max(50, 80)
        assertEquals(180L, parsed.analytics.allTimeDownload)
        // The server's 1000 exceeds the per-task upload sum of 7, so the server value is kept.
        assertEquals(1000L, parsed.analytics.allTimeUpload)
        assertEquals(listOf("tv", "未分类"), parsed.analytics.categoryStats.map { it.label })
        // A single speed sample, taken from dl_info_speed and up_info_speed.
        assertEquals(listOf(3L to 4L), parsed.analytics.speedSamples.map { it.downloadRate to it.uploadRate })
        assertEquals(listOf(true, "/srv", 9L), listOf(parsed.connected, parsed.defaultSavePath, parsed.stats.freeSpace))
    }

    @Test
    fun transmissionStatusesLabelsTrackersAndVersion() {
        // Status 6 appears twice so that completion decides the result: A at percentDone 1 is
        // expected as SEEDING and B at 0.5 as UPLOADING; C, D and E check codes 3, 4 and 0.
        val torrents = JSONArray(
            """[
            {"id":7,"name":"A","status":6,"percentDone":1,"labels":["电影","hd"],"eta":-1,
             "trackerStats":[{"announce":"http://t.example.org/announce"},{"announce":"udp://t.example.org:80"}]},
            {"id":8,"name":"B","status":6,"percentDone":0.5,"labels":[],"eta":30},
            {"id":9,"name":"C","status":3},{"id":10,"name":"D","status":4},{"id":11,"name":"E","status":0}]"""
        )
        // The trailing 11 is the free space, asserted below; download-dir serves as the save path
        // for torrents that carry none.
        val parsed = parseTransmissionServer(
            server.copy(kind = DownloaderKind.TRANSMISSION), JSONObject("""{"rpc-version":16,"download-dir":"/dl"}"""),
            JSONObject("""{"downloadSpeed":5,"cumulative-stats":{"uploadedBytes":6}}"""), torrents, 11
        )
        assertEquals(
            listOf(DownloadTaskStatus.SEEDING, DownloadTaskStatus.UPLOADING, DownloadTaskStatus.QUEUED, DownloadTaskStatus.DOWNLOADING, DownloadTaskStatus.PAUSED),
            parsed.tasks.map { it.status }
        )
        val (a, b) = parsed.tasks
        // The numeric id becomes a string, the first label becomes the category, all labels are
        // joined with ", " as tags, and the tracker host comes from the announce URLs.
        assertEquals(listOf("7", "电影", "电影, hd", "t.example.org", "/dl"), listOf(a.id, a.category, a.tags, a.trackerAddress, a.savePath))
        // Empty labels fall back to the placeholders; a positive eta is kept as seconds.
        assertEquals(listOf("未分类", "无标签", "30"), listOf(b.category, b.tags, b.etaSeconds.toString()))
        // The version is built from rpc-version, as "RPC " followed by the number.
        assertEquals("RPC 16", parsed.version)
        assertEquals(listOf(5L, 11L), listOf(parsed.stats.downloadSpeed, parsed.stats.freeSpace))
    }

    @Test
    fun downloaderUrlsNeedHttpAndAHost() {
        // Surrounding whitespace and the trailing slash are removed.
        assertEquals("http://nas.local:8080", normalizeDownloaderUrl(" http://nas.local:8080/ "))
        assertEquals("https://nas.local/transmission/rpc", transmissionRpcUrl("https://nas.local"))
        // The RPC path is appended only when missing, and a trailing slash on an existing path is
        // dropped.
        assertEquals("https://nas.local/transmission/rpc", transmissionRpcUrl("https://nas.local/transmission/rpc/"))
        // A missing scheme, a non-http scheme and a missing host all throw
        // IllegalArgumentException.
        for (bad in listOf("nas.local:8080", "ftp://nas.local", "http://")) {
            assertThrows(IllegalArgumentException::class.java) { normalizeDownloaderUrl(bad) }
        }
    }
}
