package de.brasatra.hdsky.ui

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import de.brasatra.hdsky.media.iso.isRawIso
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.ui.screens.media3DiscStreamUrl
import java.io.File
import java.nio.file.Files
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.discindex.DiscIndexServerStub
import stubs.emby.EmbyStandIn

/** E12: a Blu-ray folder played through EmbyViewModel, its fast title indexed and streamed by the disc-index stand-in. */
@RunWith(RobolectricTestRunner::class)
class EmbyDiscPlaybackTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Both items point at the same copied sample image. disc-1 is declared as a Blu-ray folder
     * under BDMV, disc-2 as a plain .iso path. The file's ms of 2000 is the duration the index
     * must report.
     */
    private val root = Files.createTempDirectory("emby-discs").toFile().apply {
        File(this, "media").mkdirs()
        File("stubs/discindex/sample-disc.iso").copyTo(File(this, "media/sample-disc.iso"))
        File(this, "library.json").writeText("""{"server": {"id": "d1", "name": "Disc stand-in", "version": "4.8.0.0"},
            "users": [{"id": "u1", "name": "alice", "password": "wonderland"}],
            "files": {"sample-disc.iso": {"container": "iso", "ms": 2000, "streams": [
              {"Type": "Video", "Codec": "h264", "Width": 320, "Height": 240, "RealFrameRate": 25},
              {"Type": "Audio", "Codec": "ac3", "Language": "eng", "Channels": 2, "SampleRate": 48000}]}},
            "items": [{"id": "lib-movies", "type": "CollectionFolder", "name": "电影", "collectionType": "movies", "path": "/media/movies"},
              {"id": "disc-1", "type": "Movie", "name": "原盘", "parent": "lib-movies", "sources": [{"id": "ds-1", "file": "sample-disc.iso", "container": "bluray", "videoType": "BluRay", "path": "/media/movies/Disc/BDMV"}]},
              {"id": "disc-2", "type": "Movie", "name": "无镜像", "parent": "lib-movies", "sources": [{"id": "ds-2", "file": "sample-disc.iso", "path": "/media/movies/Lost/Lost.iso"}]}]}""")
    }
    private val emby = EmbyStandIn(root).start()
    /**
     * The image is found only for disc-1; any other item gets null, which the test expects to end
     * in an HTTP 404.
     */
    private val discs = DiscIndexServerStub(
        tokensOfUser = emby::tokensOf,
        discImageOf = { itemId, _ -> File(root, "media/sample-disc.iso").takeIf { itemId == "disc-1" } },
    ).start().also { System.setProperty("hdsky.endpoint.disc-index", it.origin) }
    private val vm = EmbyViewModel(app)
    /**
     * A getter, so each read sees the view model's current state.
     */
    private val state: EmbyUiState get() = vm.state.value

    @After
    fun stop() {
        // Logs out before the servers close. The property is cleared so later tests don't reach a
        // closed stub.
        vm.logout()
        discs.close()
        emby.stop()
        System.clearProperty("hdsky.endpoint.disc-index")
        root.deleteRecursively()
    }

    /**
     * Drains the main looper every 20 ms until the condition holds. After 20 seconds it fails with
     * the current state.
     */
    private fun await(what: String, condition: (EmbyUiState) -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition(state)) {
            shadowOf(Looper.getMainLooper()).idle()
            if (System.currentTimeMillis() > end) fail("$what: $state")
            Thread.sleep(20)
        }
    }

    @Test
    fun discImagePlaysItsIndexedMainTitleAndAnItemWithoutImageIsRefused() {
        vm.setServerUrl(emby.baseUrl("emby.media-one.example"))
        vm.setUsername("alice")
        vm.setPassword("wonderland")
        vm.login()
        // Both movies must be listed and loading finished before an item is picked.
        await("libraries") { it.loggedIn && it.librarySections.flatMap { s -> s.items }.size == 2 && !it.loading }
        val items = state.librarySections.flatMap { it.items }

        vm.playVersion(items.first { it.id == "disc-1" })
        // The wait ends once a playback source exists and the disc index is no longer loading.
        await("indexed") { it.playbackSource != null && !it.discIndexLoading }
        val index = state.playbackSource!!.discIndex!!
        assertEquals(index, state.discIndex)
        assertEquals(2_000L, index.durationMs)
        val bytes = OkHttpClient().newCall(Request.Builder().url(index.streamUrl).build()).execute().use { it.body!!.bytes() }
        // The whole stream is downloaded, and its length must equal the size the index announced.
        assertEquals(index.streamBytes, bytes.size.toLong())
        // A Blu-ray folder is no raw image for the device to open: the player streams the server's main title.
        assertFalse(isRawIso(state.playbackSource!!))
        assertEquals(index.streamUrl, media3DiscStreamUrl(state.playbackSource!!))

        vm.playVersion(items.first { it.id == "disc-2" })
        await("refused") { it.status == EmbyPlaybackStatus.ERROR }
        // The stub has no image for disc-2, so the index call fails and the message carries the
        // service's HTTP 404.
        assertEquals("原盘索引失败：索引服务返回 HTTP 404，请重试或切换线路", state.message)
        assertNull(state.playbackSource)
    }
}
