/*
 * Feeds pages served by a SiteStub server straight into HDSkyHtmlParser, groupSiteTorrents,
 * HDSkyResourceCache and HDSkySessionStore, without going through HDSkySiteApi. Each test starts
 * the server and signs in first, so every page request carries an accepted cookie. The list helper
 * fetches torrents.php with the given query parameters and parses it under a stated page number.
 * The companion's signIn posts the login form by hand and is also used by HDSkySiteApiTest.
 */
package de.brasatra.hdsky.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import de.brasatra.hdsky.model.SiteTorrentField
import de.brasatra.hdsky.model.SiteTorrentPage
import de.brasatra.hdsky.model.groupSiteTorrents
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.site.SiteStub

/** The site's pages as the stand-in serves them, read by the app's parser, grouping, cache and cookie store. */
@RunWith(RobolectricTestRunner::class)
class HDSkySiteParsingTest {
    private lateinit var site: SiteStub
    private lateinit var cookie: String

    @Before
    fun startSite() {
        site = SiteStub().start()
        cookie = signIn(site, "tester", "tester-pass-1")
    }

    @After
    fun stopSite() = site.stop()

    private fun list(params: Map<String, String>, page: Int = 1): SiteTorrentPage =
        HDSkyHtmlParser.parseList(site.page("torrents.php", params, cookie).html, page, site.baseUrl)

    @Test
    fun listPageGivesRowsCategoriesAndPaging() {
        val first = list(emptyMap())
        assertEquals(SiteStub.PAGE_SIZE, first.items.size)
        assertTrue(first.hasNextPage)
        // The list page carries six categories, and 402 is the series category used by the
        // grouping test.
        assertEquals(6, first.categories.size)
        assertEquals("TV Series/剧集", first.categories.first { it.id == 402 }.name)
        val newest = first.items.first()
        assertEquals(1031L, newest.id)
        assertEquals("Lantern.Bay.2025.1080p.WEB-DL.H264.AAC-SkyWEB", newest.title)
        assertEquals("灯塔湾 | 主演: 程远 / 余夏", newest.subtitle)
        assertEquals("Movies/电影" to 401, newest.category to newest.categoryId)
        assertEquals("2.50 GB", newest.size)
        assertEquals(listOf(120, 44, 58), listOf(newest.seeders, newest.leechers, newest.completed))
        assertEquals("2025-03-19 21:00:00", newest.published)
        assertTrue(newest.isFree)
        // The detail link is made absolute against the server's base URL and keeps the hit=1
        // parameter.
        assertEquals("${site.baseUrl}/details.php?id=1031&hit=1", newest.detailUrl)

        val last = list(mapOf("page" to "2"), page = 3)
        // The page fetched with query "2" is the last one, so it reports no next page.
        assertFalse(last.hasNextPage)
        val all = first.items + list(mapOf("page" to "1")).items + last.items
        // Three pages together hold 36 distinct ids, so no row is repeated across them.
        assertEquals(36, all.map { it.id }.distinct().size)
        // Each id maps to its promotion label, and 1013 has none, which the parser gives as an
        // empty string.
        assertEquals(listOf("2X", "50%", "30%", ""), listOf(1015L, 1012L, 1014L, 1013L).map { id -> all.first { it.id == id }.promotion })
        assertTrue(list(mapOf("cat" to "404")).items.all { it.categoryId == 404 })
        // A search without matches yields an empty list rather than an error.
        assertTrue(list(mapOf("search" to "没有这个片名")).items.isEmpty())
    }

    @Test
    fun detailPageGivesFieldsPosterAndDownloadLink() {
        val html = site.page("details.php", mapOf("id" to "1003"), cookie).html
        val detail = HDSkyHtmlParser.parseDetail(html, 1003, site.baseUrl)
        assertEquals("Shadow.Harbor.S01E02.2160p.WEB-DL.H265.DDP5.1-SkyWEB", detail.torrent.title)
        assertEquals("2X", detail.torrent.promotion)
        assertEquals("3.80 GB", detail.torrent.size)
        assertEquals("TV Series/剧集", detail.torrent.category)
        assertEquals("2025-03-08 20:10:00", detail.torrent.published)
        assertEquals("${site.baseUrl}/attachments/poster-1003.png", detail.torrent.posterUrl)
        assertEquals("暗港 第2集 | 主演: 林远 / 周晴", detail.subtitle)
        assertTrue(detail.description.contains("码头仓库的火灾"))
        // downloadFileName is the full release title with ".torrent" appended.
        assertEquals("Shadow.Harbor.S01E02.2160p.WEB-DL.H265.DDP5.1-SkyWEB.torrent", detail.downloadFileName)
        assertTrue(detail.fields.containsAll(listOf(
            SiteTorrentField("编码", "H265"), SiteTorrentField("音频编码", "DDP5"),
            SiteTorrentField("分辨率", "2160p"), SiteTorrentField("制作组", "SkyWEB"), SiteTorrentField("发布者", "harbor_uploader"),
        )))
        val download = HDSkyHtmlParser.extractDownloadUrl(html, 1003, site.baseUrl)
        assertTrue(download!!.startsWith("${site.baseUrl}/download.php?id=1003&passkey="))
        assertNull(HDSkyHtmlParser.extractDownloadUrl(html, 100, site.baseUrl))

        // The login page, fetched without a cookie, is recognised as such, while a detail page is
        // not.
        assertTrue(HDSkyHtmlParser.isLoginPage(site.page("login.php", emptyMap(), null).html))
        assertFalse(HDSkyHtmlParser.isLoginPage(html))
    }

    @Test
    fun seriesTorrentsGroupBySeasonAndFormat() {
        val groups = groupSiteTorrents(list(mapOf("cat" to "402")).items)
        val harbor = groups.first { it.title == "Shadow Harbor" }
        assertEquals("S01", harbor.seasonLabel)
        assertEquals(listOf(1001L, 1002L, 1003L, 1004L, 1005L).sorted(), harbor.torrents.map { it.id }.sorted())
        // Format groups come in the order 2160p, then 1080p.
        assertEquals(listOf("2160p", "1080p"), harbor.formatGroups.map { it.resolution })
        assertEquals("暗港", harbor.chineseTitle)
        assertEquals("林远 / 周晴", harbor.actors)
        // The two Paper Lanterns torrents form one group, in the order 1006, 1007.
        assertEquals(listOf(1006L, 1007L), groups.first { it.title == "Paper Lanterns" }.torrents.map { it.id })
        // A whole season (S01 without an episode) and a lone episode stay single cards.
        assertFalse(groups.first { it.torrents.first().id == 1008L }.isGrouped)
        assertFalse(groups.first { it.torrents.first().id == 1009L }.isGrouped)
        // Episodes of another category are not grouped, whatever the title says.
        assertTrue(groupSiteTorrents(list(mapOf("cat" to "404")).items).none { it.isGrouped })
    }

    @Test
    fun cacheEntriesAreFreshForFiveMinutesAndStaleForThirtyDays() {
        // The second argument of readPage and readDetail is the maximum age in milliseconds for an
        // entry to be returned.
        val cache = HDSkyResourceCache(ApplicationProvider.getApplicationContext<Context>())
        val page = list(emptyMap())
        val now = System.currentTimeMillis()
        // Written ten minutes ago, the entry is too old for a five-minute limit, so readPage gives
        // null, but a 30-day limit still returns it.
        cache.writePage("list||0|1", page, now - 10 * 60_000L)
        assertNull(cache.readPage("list||0|1", 5 * 60_000L))
        assertEquals(page.items, cache.readPage("list||0|1", 30L * 24 * 60 * 60_000L)!!.value.items)
        // At 31 days old, the entry exceeds the 30-day limit and reads as null.
        cache.writePage("list||0|2", page, now - 31L * 24 * 60 * 60_000L)
        assertNull(cache.readPage("list||0|2", 30L * 24 * 60 * 60_000L))
        val detail = HDSkyHtmlParser.parseDetail(site.page("details.php", mapOf("id" to "1010"), cookie).html, 1010, site.baseUrl)
        // Written with the current time, the detail is within the five-minute limit and reads back
        // equal.
        cache.writeDetail(detail, now)
        assertEquals(detail, cache.readDetail(1010, 5 * 60_000L)!!.value)
    }

    @Test
    fun cookiesAreNormalisedAndMergedFromSetCookie() {
        val store = HDSkySessionStore(ApplicationProvider.getApplicationContext<Context>())
        // Worked: the "Cookie: " prefix is dropped, "junk" without "=" and the empty "c" are
        // dropped, and the later a=3 replaces a=1 while keeping a's first position, giving "a=3;
        // b=2".
        assertEquals("a=3; b=2", store.normalizeCookie("Cookie: a=1; b=2;junk; c= ; a=3"))
        assertEquals("", store.normalizeCookie("not a cookie"))
        // With no saved cookie, merging a Set-Cookie stores nothing.
        store.mergeSetCookies(listOf("c_secure_pass=zzz; path=/"))
        assertFalse(store.hasCookie())
        // The second argument is the update time that cookieUpdatedAtMs reports.
        store.saveCookie("c_secure_uid=3; c_secure_pass=x", 5L)
        store.mergeSetCookies(listOf("c_secure_pass=zzz; path=/", "extra=1; path=/"))
        // The merge replaces c_secure_pass in place, appends extra, and drops the attributes after
        // ";". The update time stays 5.
        assertEquals("c_secure_uid=3; c_secure_pass=zzz; extra=1", store.loadCookie())
        assertEquals(5L, store.cookieUpdatedAtMs())
        // clear also takes a time, which becomes the new update time.
        store.clear(9L)
        assertFalse(store.hasCookie())
        assertEquals(9L, store.cookieUpdatedAtMs())
    }

    companion object {
        /** Signs in on the site's form as a browser would, and returns the Cookie that it sets. */
        fun signIn(site: SiteStub, user: String, password: String): String {
            val connection = URL("${site.baseUrl}/takelogin.php").openConnection() as HttpURLConnection
            // Redirects are not followed, so the 302 and its Set-Cookie headers are read from the
            // login response itself.
            connection.instanceFollowRedirects = false
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.outputStream.use { it.write("username=$user&password=$password".toByteArray()) }
            assertEquals(302, connection.responseCode)
            // Takes the first header entry named Set-Cookie, ignoring case; the status line's null
            // key does not match. Each cookie's name=value part, the text before its first ";", is
            // joined with "; " into one Cookie header. If no Set-Cookie is present, first throws
            // NoSuchElementException.
            return connection.headerFields.entries.first { it.key.equals("Set-Cookie", true) }.value.joinToString("; ") { it.substringBefore(';') }
        }
    }
}
