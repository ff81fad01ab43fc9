package de.brasatra.hdsky.ui

import android.app.Application
import android.os.Looper
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import de.brasatra.hdsky.data.EmbyApi
import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.data.TvExternalAccount
import de.brasatra.hdsky.data.TvExternalEmby
import de.brasatra.hdsky.data.decodeTvExternalAccounts
import de.brasatra.hdsky.signInAs
import kotlinx.coroutines.runBlocking
import java.io.File
import java.time.Duration
import javax.net.ssl.HttpsURLConnection
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.discindex.DiscIndexServerStub
import stubs.emby.EmbyStandIn
import stubs.emby.TLS_PASSWORD
import stubs.portal.PortalStub
import stubs.portal.keepExternalServer

/** E17: the TV Watch page (TvWatchPage → TvMultiEmbyEntry) with a second media server from the portal's vault. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h3000dp")
class TvMultiEmbyJobsTest {
    @get:Rule val compose = createComposeRule()
    private val portal = PortalStub().start().also { System.setProperty("hdsky.endpoint.portal", it.url) }
    private val printed = mutableListOf<String>().also { list -> portal.log = { list += it } }
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val sockets = HttpsURLConnection.getDefaultSSLSocketFactory()
    // The second server: HTTPS, as the vault's servers must be; the JVM's client trusts its certificate.
    private val second = EmbyStandIn().startTls("emby.media-one.example").also {
        System.setProperty("javax.net.ssl.trustStore", it.trustStore!!.path)
        System.setProperty("javax.net.ssl.trustStorePassword", TLS_PASSWORD)
        HttpsURLConnection.setDefaultSSLSocketFactory(it.trustingSocketFactory())
    }

    @After
    fun stop() {
        System.clearProperty("javax.net.ssl.trustStore")
        System.clearProperty("javax.net.ssl.trustStorePassword")
        HttpsURLConnection.setDefaultSSLSocketFactory(sockets)
        second.stop()
        portal.close()
    }

    private fun nodes(text: String) = compose.onAllNodes(hasText(text) or hasContentDescription(text), useUnmergedTree = true)
    private fun shown(text: String) = compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); nodes(text).fetchSemanticsNodes().isNotEmpty() }
    private fun click(text: String) { shown(text); nodes(text)[0].performClick() }

    private val portalApi = PortalApi(app)

    /** The signed-in portal user's vault, where another client of the account keeps its session at the second server. */
    private fun vault() = runBlocking {
        portalApi.signInAs("10001", printed)
        val session = EmbyApi(OkHttpClient()).authenticate(second.baseUrl("emby.media-one.example"), "alice", "wonderland")
        portal.keepExternalServer(10001, "二号服务器", session.serverUrl, session.userId, session.accessToken)
        TvExternalEmby(portalApi).accounts(10001).single()
    }

    /** When the second server last saw the item played (a START report sets it). */
    private fun lastPlayed(vault: TvExternalAccount, itemId: String) = OkHttpClient().newCall(Request.Builder().url("${vault.session.serverUrl}/Users/${vault.session.userId}/Items/$itemId")
        .header("X-Emby-Token", vault.session.accessToken).build()).execute().use { JSONObject(it.body!!.string()).getJSONObject("UserData").optString("LastPlayedDate") }

    /** As EmbyPlayerJobsTest: the main looper's clock moves on with the wall clock, so the player's delays run out. */
    private fun playUntil(condition: () -> Boolean) =
        compose.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(20); condition() }

    private fun playing(vault: TvExternalAccount, itemId: String, before: String) = playUntil { lastPlayed(vault, itemId) != before }

    @Test
    fun e17ShelvesOfAServerInThePortalsVaultShowOnTvAndFavouriteWatchedAndPlaybackReachThatServer() {
        val vault = vault()

        // Another client stopped 星际远航 (a minute) there after half of it: the page's 继续观看 row (ResumeRowContent) shows it.
        OkHttpClient().newCall(Request.Builder().url("${vault.session.serverUrl}/Sessions/Playing/Stopped").header("X-Emby-Token", vault.session.accessToken)
            .post(JSONObject().put("ItemId", "mv-1").put("PositionTicks", 300_000_000L).toString().toRequestBody("application/json".toMediaType())).build()).execute().close()
        val vm = EmbyViewModel(app)
        compose.setContent {
            val state by vm.state.collectAsState()
            TvWatchPage(state, vm, ownerUid = 10001)
        }
        shown("最近添加 · 二号服务器")
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("剩余 0 分钟", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        click("午夜列车")
        shown("午夜列车 · 二号服务器")
        click("收藏")
        shown("取消收藏")
        click("标记已看")
        shown("标记未看")

        // Both changes are on the second server, for the vault's user.
        val external = TvExternalEmby(portalApi)
        fun ids(filter: String) = runBlocking { external.page(vault, null, 0, 40, extra = mapOf("Filters" to filter)).first.map { it.id } }
        assertEquals(listOf("mv-4"), ids("IsFavorite"))
        assertEquals(listOf("mv-4"), ids("IsPlayed"))

        // Played from its details in the player: its START report reaches the second server, which keeps when it was last played.
        val marked = lastPlayed(vault, "mv-4")
        click("播放")
        shown("退出播放")
        playing(vault, "mv-4", marked)
        // Back on the details, they still show what was saved.
        click("退出播放")
        shown("取消收藏")
        shown("标记未看")
    }

    @Test
    fun e17BothDiscKindsOnAVaultServerPlayThereAsOnTheSignedInServer() {
        val vault = vault()
        // The disc-index server knows the vault server's tokens and indexes the sample disc image.
        val discs = DiscIndexServerStub(second::tokensOf, { _, _ -> File("stubs/discindex/sample-disc.iso") }).start()
        System.setProperty("hdsky.endpoint.disc-index", discs.origin)
        val vm = EmbyViewModel(app)
        compose.setContent {
            val state by vm.state.collectAsState()
            TvWatchPage(state, vm, ownerUid = 10001)
        }
        // The disc image is prepared for the native player; the Blu-ray folder streams its indexed main title.
        for ((name, id) in listOf("原盘样片" to "mv-5", "原盘目录样片" to "mv-6")) {
            click(name)
            shown("$name · 二号服务器")
            click("播放")
            playing(vault, id, "")
            // Its three seconds play to the end.
            playUntil { nodes("播放完成").fetchSemanticsNodes().isNotEmpty() || nodes("播放失败 · 二号服务器").fetchSemanticsNodes().isNotEmpty() }
            assertTrue(nodes("播放失败 · 二号服务器").fetchSemanticsNodes().isEmpty())
            click("退出播放")
            click("返回列表")
        }
        discs.close()
        System.clearProperty("hdsky.endpoint.disc-index")
    }

    private fun vaultReply(address: String, serverUrl: String = address, uid: Long = 10001) = JSONObject().put("hdskyUid", uid).put("vault", JSONObject().put("schema", 1)
        .put("preferences", JSONObject().put("accounts", JSONArray().put(JSONObject().put("id", "0F2C6E3A-7B1D-4C59-9E8A-1D2B3C4D5E6F").put("serverID", "s").put("address", address).put("userID", "u1"))))
        .put("sessions", JSONObject().put("0f2c6e3a-7b1d-4c59-9e8a-1d2b3c4d5e6f", JSONObject().put("serverURL", serverUrl).put("accessToken", "t").put("userID", "u1"))))

    @Test
    fun e17VaultAccountsAreTakenOnlyForTheSignedInOwnerOverHttpsAtTheSessionsOwnAddress() {
        val taken = decodeTvExternalAccounts(vaultReply("https://emby.media-two.example:8920"), 10001).single()
        assertEquals("0f2c6e3a-7b1d-4c59-9e8a-1d2b3c4d5e6f", taken.origin.accountId)
        assertEquals("emby.media-two.example", taken.origin.label)
        assertEquals("https://emby.media-two.example:8920", taken.session.serverUrl)
        // Another account's vault, a plain-HTTP server, credentials in the address, or an address that is not the session's: refused.
        assertTrue(runCatching { decodeTvExternalAccounts(vaultReply("https://emby.media-two.example:8920", uid = 10002), 10001) }.isFailure)
        assertTrue(runCatching { decodeTvExternalAccounts(vaultReply("http://emby.media-two.example:8096"), 10001) }.isFailure)
        assertTrue(runCatching { decodeTvExternalAccounts(vaultReply("https://a:b@emby.media-two.example"), 10001) }.isFailure)
        assertTrue(runCatching { decodeTvExternalAccounts(vaultReply("https://emby.media-two.example", "https://elsewhere.example"), 10001) }.isFailure)
    }

    @Test
    fun e17TheShelfLayoutIsSavedBesideOtherClientsRowsAndOnlyForTheSignedInOwner() {
        val external = TvExternalEmby(portalApi)
        runBlocking {
            portalApi.signInAs("10001", printed)
            // A row that another client keeps for its own server.
            portalApi.post("/api/portal/media-library-order", JSONObject().put("revision", 0).put("entries", JSONArray().put(JSONObject().put("id", "lib-music").put("visible", true))))
            external.saveLayout(10001, linkedMapOf("abc/lib-movies" to false, "hdsky/latest" to true))
            assertEquals(mapOf("abc/lib-movies" to false, "hdsky/latest" to true), external.layout(10001))
            val stored = portalApi.get("/api/portal/media-library-order").getJSONArray("entries")
            assertEquals(listOf("lib-music", "mac-multi/ABC/lib-movies", "mac-multi/hdsky/latest"), (0 until stored.length()).map { stored.getJSONObject(it).getString("id") })
            // Hiding every row, or saving for an account that isn't signed in, is refused before anything is sent.
            assertTrue(runCatching { external.saveLayout(10001, mapOf("abc/lib-movies" to false)) }.isFailure)
            assertTrue(runCatching { external.saveLayout(10002, mapOf("abc/lib-movies" to true)) }.isFailure)
            assertEquals(emptyMap<String, Boolean>(), external.layout(10002))
            assertEquals(2L, portalApi.get("/api/portal/media-library-order").getLong("revision"))
        }
    }
}
