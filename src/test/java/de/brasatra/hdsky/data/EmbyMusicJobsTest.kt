package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyMusicSection
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.emby.EmbyStandIn

/** The music jobs (M1, M2, M4) through EmbyApi's unrestricted sign-in and EmbyMusicApi against the media-server stand-in. */
@RunWith(RobolectricTestRunner::class)
class EmbyMusicJobsTest {
    private val api = EmbyApi()
    private val music = EmbyMusicApi()
    /**
     * Wraps the suspend sign-in in runBlocking so it can be called from plain test code.
     */
    private fun signIn() = runBlocking { api.authenticate(standIn.baseUrl(), "alice", "wonderland", allowUnrestrictedServer = true) }

    @Test
    fun signInTakesAnyServerButNoBlankAddress() = runBlocking {
        // The returned server URL gains the /emby suffix.
        assertEquals("${standIn.baseUrl()}/emby", signIn().serverUrl)
        try {
            // A blank address is refused even with the unrestricted flag; fail() is reached only
            // if nothing throws.
            api.authenticate("  ", "alice", "wonderland", allowUnrestrictedServer = true); fail()
        } catch (error: IllegalArgumentException) {
            assertEquals("请输入 Emby 服务器地址", error.message)
        }
    }

    @Test
    fun browseHomeAlbumsArtistsAndGenres() = runBlocking {
        val session = signIn()
        val libraries = api.libraries(session)
        val home = music.loadHome(session, libraries, emptyList())
        assertEquals(listOf("音乐"), home.libraries.map { it.name })
        // au-3 is expected at the top of the updated items.
        assertEquals("au-3", home.updatedItems.first().id)
        val albums = music.sectionItems(session, home.libraries, EmbyMusicSection.ALBUMS)
        assertEquals(setOf("第一张专辑", "Night Drive"), albums.map { it.name }.toSet())
        // The children of album al-1 are its tracks.
        val tracks = music.itemChildren(session, home.libraries, albums.first { it.id == "al-1" })
        // An album plays in track order.
        assertEquals(listOf("晨光", "远方"), tracks.map { it.name })
        // Every track carries its album and album artist.
        assertTrue(tracks.all { it.albumArtist == "青鸟乐队" && it.album == "第一张专辑" })
        val artist = music.sectionItems(session, home.libraries, EmbyMusicSection.ARTISTS).first { it.id == "ar-2" }
        assertEquals(listOf("Neon"), music.itemChildren(session, home.libraries, artist).map { it.name })
        assertEquals(listOf("Electronic", "流行"), music.sectionItems(session, home.libraries, EmbyMusicSection.GENRES).map { it.name })
    }

    @Test
    fun lyricsFavouritesPlaylistsAndTheStream() = runBlocking {
        val session = signIn()
        val lyrics = music.lyrics(session, "au-1")
        assertEquals(listOf(0L, 4_000L, 8_000L, 12_000L), lyrics.lines.map { it.startMs })
        assertEquals("第一缕光落在窗台", lyrics.lines.first().text)

        // Limits the sections below to the music library.
        val libraries = listOf(api.libraries(session).first { it.name == "音乐" })
        music.setFavorite(session, "au-3", true)
        // After the toggle, the favourites section of this library holds only au-3.
        assertEquals(listOf("au-3"), music.sectionItems(session, libraries, EmbyMusicSection.FAVORITES).map { it.id })

        // The padded name comes back trimmed in the playlist section below.
        val playlistId = music.createPlaylist(session, " 路上 ")
        music.addToPlaylist(session, playlistId, listOf("au-1", "au-3"))
        // Playlist items follow the order in which they were added.
        assertEquals(listOf("晨光", "Neon"), music.playlistItems(session, playlistId).map { it.name })
        assertEquals(listOf("路上"), music.sectionItems(session, libraries, EmbyMusicSection.PLAYLISTS).map { it.name })

        val track = music.itemDetails(session, "au-2")
        OkHttpClient().newCall(Request.Builder().url(music.streamUrl(session, track)).build()).execute().use {
            assertEquals("audio/mpeg", it.header("Content-Type"))
            // The body length must equal the stub file, which is resolved against the working
            // directory.
            assertEquals(File("stubs/emby/media/track-2.mp3").length(), it.body!!.bytes().size.toLong())
        }
    }

    private companion object {
        /**
         * Started on first access and shared by every test in this class.
         */
        val standIn: EmbyStandIn by lazy { EmbyStandIn().start() }
    }
}
