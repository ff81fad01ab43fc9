package de.brasatra.hdsky.ui

import android.app.Application
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.model.GameChatRoom
import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.ui.screens.GameChatDock
import de.brasatra.hdsky.signInAs
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.portal.PortalStub

/** G7: the table's chat dock, polling a fresh table's empty room, sends into it on the portal stand-in and shows the room's messages. */
@RunWith(RobolectricTestRunner::class)
class GameChatJobTest {
    @get:Rule
    val compose = createComposeRule()
    private val portal = PortalStub().start().also { System.setProperty("hdsky.endpoint.portal", it.url) }
    private val printed = mutableListOf<String>().also { list -> portal.log = { list += it } }
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @After
    fun stop() = portal.close()

    @Test
    fun aLineTypedAtTheTableGoesToItsRoomAndShows() {
        val api = PortalApi(app)
        val roundId = runBlocking {
            api.signInAs("10001", printed)
            api.gameAction(GameKind.ZHAJINHUA, "start", 300).roundId
        }
        ChatTimelineStore.clear() // the timeline is one for the app: a line of an earlier test must not stand in
        val chat = GameChatController(api, MainScope())
        compose.setContent {
            val state by chat.state.collectAsState()
            GameChatDock(Modifier.height(480.dp), GameKind.ZHAJINHUA, roundId, state, false, {}, chat::setDraft, chat::send, chat::refresh, chat::setReplyTarget, chat::clearReplyTarget)
        }
        // The dock polls the room as the table shows it; the room has no message yet, so the polls ask from 0.
        compose.runOnIdle { chat.openRoom(GameKind.ZHAJINHUA, roundId); chat.setActive(true) }
        repeat(5) { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); Thread.sleep(50) }
        compose.onNodeWithText("炸金花 · 牌桌 #$roundId").assertExists()
        compose.onNodeWithText("说点什么").performTextInput("这把我跟到底")
        compose.onNodeWithText("发送").performClick()
        compose.waitUntil(10_000) {
            shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(20)
            chat.state.value.chat.messages.any { it.text == "这把我跟到底" } && !chat.state.value.busy
        }
        compose.onNodeWithText("这把我跟到底").assertExists()
        assertEquals("", chat.state.value.draft)
        val inRoom = runBlocking { api.chat(room = GameChatRoom(GameKind.ZHAJINHUA, roundId)).messages.map { it.text } }
        assertEquals(listOf("这把我跟到底"), inRoom)
    }
}
