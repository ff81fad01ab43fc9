package de.brasatra.hdsky

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import androidx.test.core.app.ApplicationProvider
import androidx.lifecycle.ViewModelProvider
import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.model.AppTab
import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.ui.PortalViewModel
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.portal.PortalStub

/** W7: GameTurnService watching the signed-in user's tables and chat, against the portal stand-in. */
@RunWith(RobolectricTestRunner::class)
class NotificationJobsTest {
    private val portal = PortalStub().start().also { System.setProperty("hdsky.endpoint.portal", it.url) }
    private val printed = mutableListOf<String>().also { list -> portal.log = { list += it } }
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val api = PortalApi(app)
    private val service = Robolectric.buildService(GameTurnService::class.java)

    init {
        freshProcess()
    }

    @After
    fun stop() {
        service.destroy()
        portal.close()
        freshProcess()
    }

    /** A second user of the same portal, with cookies of its own. */
    private val other = PortalApi(object : ContextWrapper(app) {
        override fun getApplicationContext(): Context = this
        override fun getSharedPreferences(name: String, mode: Int): SharedPreferences = app.getSharedPreferences("other_$name", mode)
    })

    private fun awaitNotification(channel: String): Notification {
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            manager.allNotifications.firstOrNull { it.channelId == channel }?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("no notification on $channel: ${manager.allNotifications.map { it.channelId }}")
    }

    @Test
    fun aTurnAndAReplyAreNotifiedAndATapOpensTheTableOrTheChat() = runBlocking<Unit> {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        api.signInAs("10001", printed)
        other.signInAs("10002", printed)
        val asked = api.sendChat("今晚有人开梭哈吗").chat.messages.last()
        val table = api.gameAction(GameKind.SHOWHAND, "start", 100)
        // Signup closes and the cards are dealt: it is the starter's turn.
        portal.clockOffsetMs += TimeUnit.SECONDS.toMillis(30)

        service.create().startCommand(0, 1)
        val turn = awaitNotification("game_turn_showhand_v5")
        assertEquals("梭哈轮到你了", turn.extras.getString(Notification.EXTRA_TITLE))
        val openGame = shadowOf(turn.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, openGame.component?.className)
        assertTrue(openGame.getBooleanExtra(EXTRA_OPEN_GAME, false))
        assertEquals("SHOWHAND" to table.roundId, openGame.getStringExtra(EXTRA_GAME_KIND) to openGame.getLongExtra(EXTRA_GAME_ROUND_ID, 0))

        // Another user answers the user's message while the service long-polls the lobby.
        other.sendChat("我来！", replyToMessageId = asked.id)
        val reply = awaitNotification("chat_replies_v3")
        assertEquals("青木 回复了你的消息", reply.extras.getString(Notification.EXTRA_TITLE))
        val openChat = shadowOf(reply.contentIntent).savedIntent
        assertTrue(openChat.getBooleanExtra(EXTRA_OPEN_CHAT, false))
        // The watch itself stands as a quiet foreground notification.
        assertEquals("game_turn_watch", shadowOf(service.get()).lastForegroundNotification.channelId)

        // A tap on the turn opens the app on that table, a tap on the reply on the lobby chat.
        val activity = Robolectric.buildActivity(MainActivity::class.java, openGame).setup()
        val vm = ViewModelProvider(activity.get())[PortalViewModel::class.java]
        val deadline = System.currentTimeMillis() + 20_000
        while (!vm.state.value.authenticated && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        vm.state.value.let { assertEquals(Triple(AppTab.GAMES, GameKind.SHOWHAND, table.roundId), Triple(it.selectedTab, it.selectedGame, it.selectedRoundId)) }
        activity.newIntent(openChat)
        assertEquals(AppTab.CHAT, vm.state.value.selectedTab)
        // Compose keeps a frame pending across Robolectric's looper reset unless the looper runs before and after
        // the teardown: the next Compose test would never get idle.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        activity.pause().stop().destroy()
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
    }
}
