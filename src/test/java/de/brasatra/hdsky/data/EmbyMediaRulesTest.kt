/*
 * Unit tests for the pure rules behind the media features. They cover route URL normalisation
 * against a domain allow-list, route storage in SharedPreferences, choosing between static and
 * direct-stream playback URLs, audio labels, movie version grouping, episode parsing, resume
 * de-duplication and lyric timing. Only the route store needs Android, which Robolectric supplies
 * through the application Context.
 */
package de.brasatra.hdsky.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import de.brasatra.hdsky.model.EmbyHistoryEntry
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyMediaStreamInfo
import de.brasatra.hdsky.model.EmbyPlayMethod
import de.brasatra.hdsky.model.EmbySession
import de.brasatra.hdsky.model.sourceInformationLabel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the media jobs rest on: domain policy and routes, source selection, version grouping, episode classification, resume. */
@RunWith(RobolectricTestRunner::class)
class EmbyMediaRulesTest {
    /**
     * Returns the message of the thrown exception, or null if the block completes, so the refusals
     * below compare error text directly.
     */
    private fun refused(block: () -> Unit): String? = runCatching(block).exceptionOrNull()?.message

    @Test
    fun domainPolicyAndRouteNormalisation() {
        assertEquals("https://cn.media-one.example/emby", normalizeRouteUrl(" cn.media-one.example/ "))
        assertEquals("http://media-two.example:8096/emby", normalizeRouteUrl("http://media-two.example:8096/emby"))
        // Starting with an allowed domain is not enough, and below, neither is ending with it
        // without a dot boundary; both are refused with the allow-list message.
        assertEquals(EMBY_ALLOWED_DOMAIN_ERROR, refused { normalizeRouteUrl("http://media-one.example.evil.test") })
        assertEquals(EMBY_ALLOWED_DOMAIN_ERROR, refused { normalizeRouteUrl("https://notmedia-one.example") })
        assertEquals("请输入线路域名地址", refused { normalizeRouteUrl(" ") })
        // A bare host without a scheme fails this check, even though normalizeRouteUrl accepts the
        // same host by adding https.
        assertFalse(isAllowedEmbyServerUrl("cn.media-one.example"))
        // The unrestricted variant accepts a loopback address and still appends /emby.
        assertEquals("http://127.0.0.1:8096/emby", normalizeUnrestrictedEmbyUrl("http://127.0.0.1:8096/", "blank"))

        // Newlines, commas and semicolons all separate entries; pieces are trimmed and empty ones
        // dropped.
        assertEquals(listOf("a.media-one.example", "b.media-two.example", "c"), splitRouteInputs("a.media-one.example\n b.media-two.example, ;c"))
        assertEquals("cn.media-one.example", defaultEmbyRouteName("https://cn.media-one.example/emby"))
        // The name is the host, plus the port when the URL has one.
        assertEquals("media-two.example:8096", defaultEmbyRouteName("http://media-two.example:8096/emby"))

        val preferences = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("emby_preferences", Context.MODE_PRIVATE)
        val store = EmbyRouteStore(preferences)
        // Each host in the multi-line input becomes its own route named after its host; the single
        // name argument does not replace those names here.
        val routes = store.upsertMany(emptyList(), "ignored", "cn.media-one.example\nhttp://media-two.example:8096")
        assertEquals(listOf("cn.media-one.example", "media-two.example:8096"), routes.map { it.name })
        // A stored route outside the allow-list (here loopback) is filtered out when the store
        // loads.
        preferences.edit().putString("emby_routes", """[{"id":"x","name":"x","url":"http://127.0.0.1/emby"}]""").apply()
        assertTrue(store.load().isEmpty())
    }

    @Test
    fun playbackSourceSelection() {
        // Traced by position: step 0 with true picks the static URL as DIRECT_PLAY, and false
        // picks the direct URL as DIRECT_STREAM. At step 2 the direct URL wins even with true,
        // unless there is no direct URL, in which case the static one is kept.
        assertEquals("static" to EmbyPlayMethod.DIRECT_PLAY, selectPlaybackUrl(0, true, "static", "direct"))
        assertEquals("direct" to EmbyPlayMethod.DIRECT_STREAM, selectPlaybackUrl(0, false, "static", "direct"))
        assertEquals("direct" to EmbyPlayMethod.DIRECT_STREAM, selectPlaybackUrl(2, true, "static", "direct"))
        assertEquals("static" to EmbyPlayMethod.DIRECT_PLAY, selectPlaybackUrl(2, true, "static", null))

        val session = EmbySession("http://emby.media-one.example/emby/", "token", "user", "alice", "hdsky-android")
        // The trailing slash of the server URL is not doubled; the static URL is
        // Videos/{item}/stream.{container} with Static, MediaSourceId, PlaySessionId and api_key
        // parameters.
        assertEquals(
            "http://emby.media-one.example/emby/Videos/i/stream.mkv?Static=true&MediaSourceId=s&PlaySessionId=p&api_key=token",
            embyStaticPlaybackUrl(session, "i", "s", "p", "mkv", "/m/a.mkv"),
        )
        // For a "bluray" container the extension comes from the .iso path instead.
        assertTrue(embyStaticPlaybackUrl(session, "i", "s", "p", "bluray", "/m/disc.iso").contains("/stream.iso?"))
        // An ISO needs a media source id; an empty one is refused with this message.
        assertEquals("ISO 缺少当前选定片源 ID，请刷新影片详情", refused { embyStaticPlaybackUrl(session, "i", "", "p", "iso", "/m/disc.iso") })
    }

    @Test
    fun aDtsTrackIsLabelledHdMaOnlyWhenItsTextSaysSo() {
        // The label is built from one 1080p video stream and one default 6-channel DTS audio
        // stream whose display title varies.
        fun label(title: String) = sourceInformationLabel(
            listOf(EmbyMediaStreamInfo(type = "Video", width = 1920, height = 1080), EmbyMediaStreamInfo(type = "Audio", codec = "dts", displayTitle = title, channels = 6, isDefault = true)),
            "",
        )
        // The dts codec alone does not produce "DTS-HD MA"; only a title saying Master Audio does.
        assertFalse(label("German DTS 5.1").contains("DTS-HD MA"))
        assertTrue(label("DTS-HD Master Audio 5.1").contains("DTS-HD MA"))
    }

    /**
     * Every movie shares one title, so grouping can only be told apart by year and the optional
     * Tmdb id.
     */
    private fun movie(id: String, year: Int, tmdb: String?, has4k: Boolean = false) =
        EmbyMediaItem(id, "沙丘之城", "Movie", year = year, has4k = has4k, providerIds = tmdb?.let { mapOf("Tmdb" to it) }.orEmpty())

    @Test
    fun versionGroupingJoinsOneWorkAndKeepsOthersApart() {
        // a and b share year and Tmdb id and form one group led by the 4K copy b; c has another id
        // and d has no id and another year, so both stay alone.
        val groups = groupMediaVersions(listOf(movie("a", 2021, "1"), movie("b", 2021, "1", has4k = true), movie("c", 2021, "2"), movie("d", 1984, null)))
        assertEquals(listOf("b", "c", "d"), groups.map { it.id })
        // The lead's versions list includes both copies, in input order.
        assertEquals(listOf("a", "b"), groups[0].versions.map { it.id })
        assertTrue(groups.drop(1).all { it.versions.isEmpty() })

        // Episode files filed as movies become one series with their seasons.
        val episodes = listOf("长河.S01E01.mp4", "长河.S01E02.mp4", "长河.S02E01.mkv").mapIndexed { index, file ->
            EmbyMediaItem("e$index", file.substringBeforeLast('.'), "Video", path = "/m/$file")
        }
        val series = groupMediaVersions(episodes).single()
        assertEquals("Series" to "长河", series.type to series.name)
        assertEquals(listOf(1, 2), series.catalogSeasonNumbers)
    }

    @Test
    fun episodeClassification() {
        // Dots become spaces and the quality tag after SxxEyy is dropped.
        assertEquals(ClassifiedEpisode("Long River", 2, 3), classifiedEpisode(EmbyMediaItem("1", "Long.River.S02E03.1080p", "Video")))
        // With a useless name, the season/episode pattern is read from the file path.
        assertEquals(ClassifiedEpisode("长河", 1, 3), classifiedEpisode(EmbyMediaItem("2", "x", "Movie", path = "/m/长河 第1季第3集.mp4")))
        // Only the leading CJK part of a mixed-language title is kept.
        assertEquals(ClassifiedEpisode("三体", 1, 5), classifiedEpisode(EmbyMediaItem("3", "三体 Three-Body S01E05", "Video")))
        // A real Episode uses seriesName and its index numbers instead of parsing.
        assertEquals(ClassifiedEpisode("长河", 1, 2), classifiedEpisode(EmbyMediaItem("4", "渡口", "Episode", seriesName = "长河", indexNumber = 2, parentIndexNumber = 1)))
        assertNull(classifiedEpisode(EmbyMediaItem("5", "星际远航", "Movie")))
        // Season 0 is refused, and so is a non-video type in the next line, even with a valid
        // pattern.
        assertNull(classifiedEpisode(EmbyMediaItem("6", "Show.S00E01", "Video")))
        assertNull(classifiedEpisode(EmbyMediaItem("7", "Show.S01E01", "Audio")))
    }

    @Test
    fun resumeKeepsTheLatestEntryOfEachWork() {
        fun episode(id: String, number: Int) = EmbyMediaItem(id, "第$number 集", "Episode", seriesId = "sr", seriesName = "长河", indexNumber = number, parentIndexNumber = 1)
        val entries = listOf(
            EmbyHistoryEntry(episode("e1", 1), positionMs = 5_000, lastPlayedAt = 100),
            EmbyHistoryEntry(EmbyMediaItem("m", "午夜列车", "Movie"), positionMs = 7_000, lastPlayedAt = 150),
            EmbyHistoryEntry(episode("e2", 2), positionMs = 9_000, lastPlayedAt = 200),
        )
        // By default only the newest entry of each work stays, newest first: e2 at 200 replaces e1
        // at 100 and comes before m at 150.
        assertEquals(listOf("e2", "m"), aggregateResumeEntries(entries).map { it.item.id })
        // With preserveServerOrder the first entry of each work and the input order are kept
        // instead, giving e1 and m.
        assertEquals(listOf("e1", "m"), aggregateResumeEntries(entries, preserveServerOrder = true).map { it.item.id })
        assertEquals("长河 · 第 1 季 · 第 2 集", continueWatchingTitle(entries[2].item))
        assertEquals("午夜列车", continueWatchingTitle(entries[1].item))
    }

    @Test
    fun lyricLineTiming() {
        // Numeric starts are milliseconds, while "mm:ss.s" and "h:mm:ss" strings are parsed, so
        // 01:02.5 gives 62,500 and 1:00:00 gives 3,600,000. Lowercase keys are accepted, text is
        // trimmed, a blank line is dropped, and "later" gives a null start while keeping its line.
        val lines = parseEmbyLyrics(JSONObject("""{"Lyrics":[{"Text":" a ","Start":1500},{"Text":"b","Start":"01:02.5"},{"Text":"  ","Start":9},{"text":"c","start":"1:00:00"},{"Text":"d","Start":"later"}]}"""))
        assertEquals(listOf("a", "b", "c", "d"), lines.map { it.text })
        assertEquals(listOf(1_500L, 62_500L, 3_600_000L, null), lines.map { it.startMs })
    }
}
