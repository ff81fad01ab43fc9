package de.brasatra.hdsky.ui

import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.model.AppTab
import de.brasatra.hdsky.model.AuthStep
import de.brasatra.hdsky.model.PortalUiState
import de.brasatra.hdsky.model.WalletLedgerFilter
import de.brasatra.hdsky.lastSignInCode
import de.brasatra.hdsky.signInAs
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.portal.PortalStub

/** The wallet and lobby chat jobs W1–W6 through PortalViewModel and its chat controller, against the portal stand-in. */
@RunWith(RobolectricTestRunner::class)
class WalletChatJobsTest {
    private val portal = PortalStub().start().also { System.setProperty("hdsky.endpoint.portal", it.url) }
    private val printed = mutableListOf<String>().also { list -> portal.log = { list += it } }
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val vm = PortalViewModel(app)
    private val state: PortalUiState get() = vm.state.value

    /** A second user of the same portal, with cookies of its own. */
    private val other = PortalApi(object : ContextWrapper(app) {
        override fun getApplicationContext(): Context = this
        override fun getSharedPreferences(name: String, mode: Int): SharedPreferences = app.getSharedPreferences("other_$name", mode)
    })

    @After
    fun stop() {
        vm.shutdown()
        ChatTimelineStore.clear()
        portal.close()
    }

    private fun await(what: String, condition: (PortalUiState) -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition(state)) {
            // Lets the main looper's clock run on, so the chat poll's pauses end.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (System.currentTimeMillis() > end) fail("$what: $state")
            Thread.sleep(20)
        }
    }

    private fun signIn() {
        await("restore") { !it.loading }
        vm.setUid("10001")
        vm.submitUid()
        await("code step") { it.authStep == AuthStep.CODE }
        vm.setCode(lastSignInCode(printed))
        vm.submitCode()
        await("signed in") { it.authenticated && !it.busy }
    }

    @Test
    fun w1BalanceAndRefreshW2ExchangeW3TransferW4Ledger() = runBlocking {
        signIn()
        assertEquals(12500L to 86000L, state.wallet.balance to state.wallet.magic)

        // W1: another user's transfer shows after a refresh, newest entry first.
        other.signInAs("10002", printed)
        other.transfer(other.transferPreview("10001", 200))
        vm.refreshWallet()
        await("refreshed") { it.wallet.balance == 12700L }
        assertEquals(200L, state.wallet.recent.first().amount)

        // W2: an amount of 0 is refused before any request; 500 magic become 500 silver.
        vm.submitExchange("yin", "0")
        assertEquals("请输入有效的兑换数量", state.error)
        vm.submitExchange("yin", "500")
        await("exchanged") { it.message == "已兑换 500 银元" }
        assertEquals(13200L to 85500L, state.wallet.balance to state.wallet.magic)

        // W3: below 100 is refused; the preview names the recipient and the balance after, confirm sends.
        vm.previewTransfer("10002", "99")
        assertEquals("转赠金额最低 100 银元", state.error)
        vm.previewTransfer("10002", "300")
        await("preview") { it.transferPreview != null }
        assertEquals("青木" to 12900L, state.transferPreview!!.recipientName to state.transferPreview!!.balanceAfter)
        vm.confirmTransfer()
        await("transferred") { it.transferPreview == null && it.message == "已向 青木 转赠 300 银元" }
        assertEquals(12900L, state.wallet.balance)

        // W4: the full ledger, filtered to what was spent.
        val spent = vm.loadWalletLedger(WalletLedgerFilter(direction = "spend"), null)
        assertEquals(listOf(-300L), spent.rows.map { it.amount })
        assertNull(spent.nextCursor)
    }

    @Test
    fun w5ChatReadSendAndReplyW6RandomDrop() = runBlocking {
        signIn()
        other.signInAs("10002", printed)
        val asked = other.sendChat("谁在线？").chat.messages.last()
        vm.selectTab(AppTab.CHAT)
        await("lobby read") { chat -> chat.chat.messages.any { it.id == asked.id } }

        // An empty message is not sent.
        vm.setChatDraft("   ")
        vm.sendChat()
        assertEquals("请输入聊天内容", state.error)

        vm.setChatReplyTarget(state.chat.messages.first { it.id == asked.id })
        vm.setChatDraft("我在")
        vm.sendChat()
        await("reply sent") { chat -> chat.chat.messages.any { it.text == "我在" } && chat.chatReplyTarget == null }
        assertEquals(asked.id, state.chat.messages.first { it.text == "我在" }.replyTo?.id)
        // Another user's message arrives through the poll.
        other.sendChat("欢迎")
        await("polled") { chat -> chat.chat.messages.any { it.text == "欢迎" } }

        // W6: the fifth message of the day earns a drop: the notice shows, and the wallet is reloaded.
        repeat(4) { n ->
            vm.setChatDraft("第${n + 2}条")
            vm.sendChat()
            await("sent ${n + 2}") { it.chatDraft.isEmpty() && !it.chatBusy }
        }
        await("drop") { it.randomDropNotice != null && it.wallet.balance == 12550L }
        assertEquals(50L, state.randomDropNotice!!.amount)
        vm.consumeRandomDropNotice()
        assertNull(state.randomDropNotice)
        assertTrue(state.chat.messages.size <= 80)
    }
}
