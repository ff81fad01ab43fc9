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
import de.brasatra.hdsky.data.TvExternalEmby
import de.brasatra.hdsky.signInAs
import java.util.UUID
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import stubs.emby.EmbyStandIn
import stubs.emby.TLS_PASSWORD
import stubs.portal.PortalStub

/**
 * E17: the TV Watch page (TvWatchPage → TvMultiEmbyEntry) with a second media server from the portal's vault.
 * Without Robolectric's Conscrypt provider: with it, the JDK's HTTPS server that the second server runs on never
 * answers the handshake.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w1280dp-h3000dp")
class TvMultiEmbyJobsTest {
    @get:Rule val compose = createComposeRule()
    private val portal = PortalStub().start().also { System.setProperty("hdsky.endpoint.portal", it.url) }
    private val printed = mutableListOf<String>().also { list -> portal.log = { list += it } }
    private val app = ApplicationProvider.getApplicationContext<Application>()
    // The second server: HTTPS, as the vault's servers must be; the JVM's client trusts its certificate.
    private val second = EmbyStandIn().startTls("emby.media-one.example").also {
        System.setProperty("javax.net.ssl.trustStore", it.trustStore!!.path)
        System.setProperty("javax.net.ssl.trustStorePassword", TLS_PASSWORD)
    }

    @After
    fun stop() {
        System.clearProperty("javax.net.ssl.trustStore")
        System.clearProperty("javax.net.ssl.trustStorePassword")
        second.stop()
        portal.close()
    }

    private fun nodes(text: String) = compose.onAllNodes(hasText(text) or hasContentDescription(text), useUnmergedTree = true)
    private fun shown(text: String) = compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); nodes(text).fetchSemanticsNodes().isNotEmpty() }
    private fun click(text: String) { shown(text); nodes(text)[0].performClick() }

    @Test
    fun e17ShelvesOfAServerInThePortalsVaultShowOnTvAndFavouriteAndWatchedReachThatServer() {
        val portalApi = PortalApi(app)
        val id = UUID.randomUUID().toString()
        val vault = runBlocking {
            portalApi.signInAs("10001", printed)
            // Another client of the portal account signed in at the second server and keeps its session in the vault.
            val session = EmbyApi(OkHttpClient()).authenticate(second.baseUrl("emby.media-one.example"), "alice", "wonderland")
            val account = JSONObject().put("id", id).put("serverID", "second").put("address", session.serverUrl).put("userID", session.userId).put("label", "二号服务器")
            val keys = JSONObject().put("serverURL", session.serverUrl).put("accessToken", session.accessToken).put("userID", session.userId).put("userName", "alice")
            portalApi.post("/api/portal/external-emby-vault", JSONObject().put("vault", JSONObject().put("schema", 1)
                .put("preferences", JSONObject().put("accounts", JSONArray().put(account))).put("sessions", JSONObject().put(id, keys))))
            TvExternalEmby(portalApi).accounts(10001).single()
        }

        val vm = EmbyViewModel(app)
        compose.setContent {
            val state by vm.state.collectAsState()
            TvWatchPage(state, vm, ownerUid = 10001)
        }
        shown("最近添加 · 二号服务器")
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
    }
}
