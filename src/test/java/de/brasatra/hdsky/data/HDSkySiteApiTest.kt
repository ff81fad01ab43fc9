/*
 * Drives HDSkySiteApi end to end against a local SiteStub server. Each test starts the server,
 * points the site endpoint property at it and the portal endpoint at a path under it, then clears
 * both and stops the server afterwards. The main test signs in through the site's login form and
 * saves the cookie after validation. It then lists, pages, searches, filters, opens a detail page
 * and downloads a torrent, and checks the list cache along the way. The second test shows that a
 * stored cookie the site rejects makes list and download calls ask for sign-in.
 */
package de.brasatra.hdsky.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.site.SiteStub

/** Jobs S1, S2, S5 and S8 at the data level: HDSkySiteApi against the site stand-in (no portal relay answers). */
@RunWith(RobolectricTestRunner::class)
class HDSkySiteApiTest {
    private lateinit var site: SiteStub
    /**
     * A getter, so the application context is fetched at each use rather than when the instance is
     * built.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before
    fun startSite() {
        site = SiteStub().start()
        System.setProperty("hdsky.endpoint.site", site.baseUrl)
        System.setProperty("hdsky.endpoint.portal", "${site.baseUrl}/no-portal")
    }

    @After
    fun stopSite() {
        // System properties are JVM-wide, so they are cleared to keep later test classes from
        // reading this server's URL.
        System.clearProperty("hdsky.endpoint.site")
        System.clearProperty("hdsky.endpoint.portal")
        site.stop()
    }

    @Test
    fun signInBrowseSearchOpenAndDownload() = runBlocking<Unit> {
        val api = HDSkySiteApi(context)
        // Text without name=value pairs normalises to an empty string.
        assertEquals("", api.normalizeCookie("pasted nonsense"))
        assertThrows(HDSkyAuthRequiredException::class.java) {
            // A well-formed cookie the site refuses fails validation, and nothing is stored, as
            // the next assertion checks.
            runBlocking { api.saveCookieValidated("c_secure_uid=3; c_secure_pass=guessed") }
        }
        assertFalse(api.hasSession())
        // The "Cookie: " prefix is what a pasted header looks like; normalizeCookie reduces it to
        // bare pairs before the validated save.
        api.saveCookieValidated(api.normalizeCookie("Cookie: " + HDSkySiteParsingTest.signIn(site, "tester", "tester-pass-1")))
        assertTrue(api.hasSession())

        val first = api.listTorrents()
        assertEquals(1031L, first.items.first().id)
        assertTrue(first.hasNextPage && !first.fromCache)
        val second = api.listTorrents(page = 2)
        assertEquals(SiteStub.PAGE_SIZE, second.items.size)
        // No id on page 2 appears on page 1.
        assertTrue(second.items.none { item -> first.items.any { it.id == item.id } })
        assertTrue(api.listTorrents().fromCache)

        // The title search returns exactly ids 1001 to 1005; the order is not fixed, hence the
        // sort.
        assertEquals((1001L..1005L).toList(), api.listTorrents(query = "暗港").items.map { it.id }.sorted())
        assertTrue(api.listTorrents(query = "没有这个片名").items.isEmpty())
        assertTrue(api.listTorrents(categoryId = 406).items.all { it.category == "Music Videos/音乐" })

        val detail = api.detail(1012)
        assertEquals("River.of.Stars.2023.1080p.WEB-DL.H264.AAC-SkyWEB", detail.torrent.title)
        assertEquals("${site.baseUrl}/attachments/poster-1012.png", detail.torrent.posterUrl)
        val torrent = api.downloadTorrent(1012)
        // A bencoded torrent starts with "d8:announce"; ISO_8859_1 maps each byte to one char, so
        // the prefix check works on the raw bytes.
        assertTrue(torrent.bytes.toString(Charsets.ISO_8859_1).startsWith("d8:announce"))
        assertEquals("1012.torrent", torrent.fileName)
        assertThrows(HDSkySiteException::class.java) { runBlocking { api.detail(99999) } }
    }

    @Test
    fun aCookieTheSiteNoLongerKnowsAsksForSignIn() = runBlocking<Unit> {
        val api = HDSkySiteApi(context)
        // saveCookie accepts this cookie without throwing; the site's refusal shows only on the
        // later calls.
        api.saveCookie("c_secure_uid=1; c_secure_pass=expired")
        assertThrows(HDSkyAuthRequiredException::class.java) { runBlocking { api.listTorrents() } }
        assertThrows(HDSkyAuthRequiredException::class.java) { runBlocking { api.downloadTorrent(1001) } }
    }
}
