/*
 * Runs the chat screen's data flow: it loads and polls messages through the API, merges each
 * result into the shared ChatTimelineStore, and copies that store's snapshot into the UI state. A
 * poll loop runs only while the app is in the foreground, the controller is enabled, and either
 * the chat tab is selected or mini chat polling is on. Sends go through a mutex, so only one
 * sendChat call is in flight at a time. After a send, the callbacks report any transfer or random
 * drop and can trigger a wallet refresh.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.model.AppTab
import de.brasatra.hdsky.model.ChatMessage
import de.brasatra.hdsky.model.ChatRandomDrop
import de.brasatra.hdsky.model.PortalUiState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class PortalChatController(
    private val api: PortalApi,
    private val scope: CoroutineScope,
    private val state: MutableStateFlow<PortalUiState>,
    private val onRefreshWallet: () -> Unit,
    private val onShowMessage: (String) -> Unit,
    private val onError: (Throwable) -> Unit,
    private val onRandomDrop: (ChatRandomDrop) -> Unit = {},
) {
    private val requestMutex = Mutex()
    private var pollingJob: Job? = null
    // Holds the last message id from the most recent successful load. Silent polls ask only for
    // messages after this id.
    private var lobbyCursor = 0L
    private var miniChatPolling = false
    private var enabled = true

    init {
        scope.launch {
            // Starts polling whenever the app comes to the foreground and the conditions hold. It
            // stops polling only when the app leaves the foreground, so a foreground event on
            // another tab leaves any running loop alone.
            PortalForegroundStore.active.collect { active ->
                val shouldPoll = active && enabled &&
                    (state.value.selectedTab == AppTab.CHAT || miniChatPolling)
                if (shouldPoll) startPolling() else if (!active) stopPolling()
            }
        }
        scope.launch {
            // Keeps state.chat in line with the store, including merges made by other users of
            // ChatTimelineStore.
            ChatTimelineStore.snapshot.collect { chat ->
                state.update { it.copy(chat = chat) }
            }
        }
    }

    // Drafts longer than MAX_LENGTH are cut to 240 characters.
    fun setDraft(value: String) = state.update { it.copy(chatDraft = value.take(MAX_LENGTH), error = null) }

    fun setReplyTarget(message: ChatMessage) {
        // Messages with an id of 0 or below are ignored, because a reply is sent by message id.
        if (message.id > 0) state.update { it.copy(chatReplyTarget = message, error = null) }
    }

    fun clearReplyTarget() = state.update { it.copy(chatReplyTarget = null) }

    fun refresh() {
        if (!enabled) return
        scope.launch {
            state.update { it.copy(chatBusy = true, error = null) }
            load(afterId = 0, notifyError = true)
        }
    }

    fun send() {
        if (!enabled) return
        val current = state.value
        val draft = current.chatDraft.trim()
        val replyTarget = current.chatReplyTarget
        if (draft.isBlank()) {
            onError(IllegalArgumentException("请输入聊天内容"))
            return
        }
        // The room comes from the reply target. It is null when there is no reply.
        val room = replyTarget?.let { gameChatRoomForMessage(it) }
        scope.launch {
            state.update { it.copy(chatBusy = true, error = null) }
            // A reply id of 0 means the message is not a reply.
            suspendRunCatching { requestMutex.withLock { api.sendChat(draft, replyTarget?.id ?: 0L, room) } }
                .onSuccess {
                    ChatTimelineStore.merge(it.chat)
                    state.update {
                        it.copy(
                            chatDraft = "",
                            chatReplyTarget = null,
                            chat = ChatTimelineStore.snapshot.value,
                            chatBusy = false,
                        )
                    }
                    it.randomDrop?.let(onRandomDrop)
                    it.transfer?.message?.takeIf { message -> message.isNotBlank() }?.let(onShowMessage)
                    // The wallet is refreshed only when the server reports a transfer or a random
                    // drop.
                    if (it.transfer != null || it.randomDrop != null) onRefreshWallet()
                }
                .onFailure { throwable ->
                    state.update { it.copy(chatBusy = false) }
                    onError(throwable)
                }
        }
    }

    fun setMiniPolling(enabled: Boolean) {
        miniChatPolling = enabled
        // Turning mini polling off stops the loop only when the user is not on the chat tab.
        if (enabled && this.enabled) startPolling() else if (state.value.selectedTab != AppTab.CHAT) stopPolling()
    }

    fun startPolling() {
        if (!enabled || !PortalForegroundStore.active.value) return
        // Cancels any earlier loop so that only one poll loop runs at a time.
        pollingJob?.cancel()
        pollingJob = scope.launch {
            var firstPoll = true
            // The conditions are checked again on each pass, so leaving the chat tab ends the loop
            // after the current load and delay.
            while (isActive && enabled && (state.value.selectedTab == AppTab.CHAT || miniChatPolling)) {
                // The first pass loads everything (afterId 0) and reports errors. For example,
                // with a cursor of 42, later passes ask for messages after 42 and fail silently.
                val success = load(afterId = if (firstPoll) 0 else lobbyCursor, notifyError = firstPoll)
                firstPoll = false
                // Poll again quickly after a successful load, back off after a failure.
                delay(if (success) 150L else 2_000L)
            }
        }
    }

    fun setEnabled(value: Boolean) {
        // Repeated calls with the same value do nothing, so a running loop is not restarted.
        if (enabled == value) return
        enabled = value
        if (!value) {
            stopPolling()
        } else if (state.value.selectedTab == AppTab.CHAT || miniChatPolling) {
            startPolling()
        }
    }

    fun stopPollingIfNotMini() {
        if (!miniChatPolling) stopPolling()
    }

    fun reset() {
        stopPolling()
        // Once the mini flag is cleared, polling restarts only from the chat tab.
        miniChatPolling = false
    }

    private fun stopPolling() {
        pollingJob?.cancel()
        pollingJob = null
    }

    private suspend fun load(afterId: Long, notifyError: Boolean): Boolean {
        // The first load of a polling run, and every refresh, answers at once and reports errors.
        // Later silent polls wait on the server for new messages.
        val result = suspendRunCatching { api.chat(afterId, waitForUpdates = !notifyError) }
        result.onSuccess {
            lobbyCursor = it.lastMessageId
            ChatTimelineStore.merge(it)
            state.update { current ->
                current.copy(
                    chatBusy = false,
                    chat = ChatTimelineStore.snapshot.value,
                )
            }
        }
            .onFailure {
                state.update { current -> current.copy(chatBusy = false) }
                if (notifyError) onError(it)
            }
        return result.isSuccess
    }

    // Like runCatching, but lets coroutine cancellation propagate.
    private suspend fun <T> suspendRunCatching(block: suspend () -> T): Result<T> =
        try {
            Result.success(block())
        } catch (e: Throwable) {
            // Rethrowing lets stopPolling end a load that is waiting on the server, instead of
            // that load being recorded as a failure.
            if (e is CancellationException) throw e
            Result.failure(e)
        }

    private companion object {
        private const val MAX_LENGTH = 240
        private const val CHAT_REFRESH_INTERVAL_MS = 5_000L
    }
}
