/*
 * Runs the chat panel of one game room: it keeps a draft and reply target, polls the server for
 * new messages and sends messages, publishing everything through one state flow. Polling runs only
 * while the controller is active, enabled and the portal is in the foreground. Each polling pass
 * first makes sure the server holds a subscription for the room, then loads messages after a
 * cursor. Loaded messages are merged into the shared ChatTimelineStore, whose snapshot is copied
 * into the state. Subscription and send requests share one mutex so they reach the API one at a
 * time.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.model.ChatMessage
import de.brasatra.hdsky.model.ChatRandomDrop
import de.brasatra.hdsky.model.GameChatRoom
import de.brasatra.hdsky.model.GameKind

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class GameChatController(
    private val api: PortalApi,
    private val scope: CoroutineScope,
    private val onTransfer: () -> Unit = {},
    private val onRandomDrop: (ChatRandomDrop) -> Unit = {},
) {
    private val _state = MutableStateFlow(GameChatUiState())
    val state: StateFlow<GameChatUiState> = _state.asStateFlow()
    // Serialises sendChat and subscription calls; load() calls api.chat outside it.
    private val requestMutex = Mutex()

    private var pollingJob: Job? = null
    // Last message id loaded for the current room; openRoom resets it to 0.
    private var roomCursor = 0L
    // Room whose subscription the server confirmed, so the next ensureSubscription can skip the
    // request and the room can be released later.
    private var subscribedRoom: GameChatRoom? = null

    private var active: Boolean = false

    private var enabled: Boolean = true

    init {
        scope.launch {
            // Returning to the foreground restarts polling only if the controller is active and
            // enabled. Leaving it stops polling but keeps the subscription.
            PortalForegroundStore.active.collect { foreground ->
                if (foreground && active && enabled) startPolling()
                else if (!foreground) stopPolling()
            }
        }
        scope.launch {
            ChatTimelineStore.snapshot.collect { snapshot ->
                _state.update { it.copy(chat = snapshot) }
            }
        }
    }

    fun openRoom(gameKind: GameKind, roundId: Long) {
        // A negative round id such as -5 becomes 0.
        val room = GameChatRoom(gameKind, roundId.coerceAtLeast(0L))
        val current = _state.value.room
        // Reopening the same room keeps its cursor, chat and draft unchanged.
        if (current?.key == room.key) return
        roomCursor = 0
        _state.value = _state.value.copy(
            room = room,
            chat = ChatTimelineStore.snapshot.value,
            replyTarget = null,
            error = null,
        )
        if (active && enabled) {
            val previous = subscribedRoom
            subscribedRoom = null
            // The old room's subscription is released before polling subscribes to the new room.
            previous?.let { releaseSubscription(it) }
            startPolling()
        }
    }

    fun setActive(value: Boolean) {
        if (active == value) return
        active = value
        if (value && enabled) {
            startPolling()
        } else {
            stopPolling()
            val room = subscribedRoom
            subscribedRoom = null
            room?.let { releaseSubscription(it) }
        }
    }

    fun setEnabled(value: Boolean) {
        if (enabled == value) return
        enabled = value
        if (value) {
            if (active) startPolling()
        } else {
            stopPolling()
            val room = subscribedRoom
            subscribedRoom = null
            room?.let { releaseSubscription(it) }
        }
    }

    fun setDraft(value: String) {
        // A 300-character draft is cut to its first 240 characters.
        _state.update { it.copy(draft = value.take(CHAT_MAX_LENGTH), error = null) }
    }

    fun setReplyTarget(message: ChatMessage) {
        // Messages without a positive id cannot be replied to.
        if (message.id <= 0L) return
        _state.update { it.copy(replyTarget = message, error = null) }
    }

    fun clearReplyTarget() {
        _state.update { it.copy(replyTarget = null) }
    }

    fun refresh() {
        if (!enabled) return
        // Starting from id 0 with errors shown makes this a full reload that sets the busy flag.
        scope.launch { load(afterId = 0, notifyErrors = true) }
    }

    fun send() {
        if (!enabled) return
        val current = _state.value
        val replyRoom = current.replyTarget?.let(::gameChatRoomForMessage)
        // A reply always goes to the room of the replied message, even when that is null. Without
        // a reply target, replyRoom is null and the open room is used.
        val room = if (current.replyTarget != null) replyRoom else replyRoom ?: current.room
        if (room == null && current.replyTarget == null) return
        val content = current.draft.trim()
        if (content.isBlank()) return
        scope.launch {
            _state.update { it.copy(busy = true, error = null) }
            // Subscribing first means the server is subscribed to the target room before the
            // message is sent. A failed subscription does not stop the send.
            room?.let { ensureSubscription(it) }
            val response = runSuspend {
                requestMutex.withLock { api.sendChat(content, current.replyTarget?.id ?: 0L, room) }
            }
            response.onSuccess { result ->
                ChatTimelineStore.merge(result.chat)
                _state.update {
                    it.copy(
                        chat = ChatTimelineStore.snapshot.value,
                        draft = "",
                        replyTarget = null,
                        busy = false,
                    )
                }
                result.randomDrop?.let(onRandomDrop)
                // Either a transfer or a random drop in the result triggers onTransfer.
                if (result.transfer != null || result.randomDrop != null) onTransfer()
            }
            response.exceptionOrNull()?.let { showError(it) }
        }
    }

    fun reset() {
        active = false
        stopPolling()
        // Release runs in its own coroutine, so it still happens after the state is cleared below.
        subscribedRoom?.let { releaseSubscription(it) }
        subscribedRoom = null
        _state.value = GameChatUiState()
    }

    private fun startPolling() {
        // In the background this does nothing; the foreground collector in init starts polling
        // later.
        if (!PortalForegroundStore.active.value) return
        stopPolling()
        pollingJob = scope.launch {
            // The first pass loads the whole room, later passes only what follows the cursor.
            var firstSync = true
            // Clearing active or enabled ends the loop at its next check, even without
            // cancellation.
            while (isActive && active && enabled) {
                val room = _state.value.room ?: break
                val subscription = ensureSubscription(room)
                // Only the first pass of a loop uses id 0, so restarting polling reloads the whole
                // room once.
                val after = if (firstSync) 0L else roomCursor
                val loaded = load(after, firstSync)
                firstSync = false
                subscription.exceptionOrNull()?.let { showError(it) }
                // A successful load polls again after 150 ms, while a failure backs off to 2000
                // ms.
                delay(if (loaded) 150L else 2000L)
            }
        }
    }

    private fun stopPolling() {
        pollingJob?.cancel()
        pollingJob = null
    }

    private suspend fun ensureSubscription(room: GameChatRoom): Result<Unit> {
        if (subscribedRoom?.key == room.key) return Result.success(Unit)
        val response = runSuspend {
            requestMutex.withLock { api.setGameChatSubscription(room, true) }
        }
        // The subscription is recorded only if the server returned true and the controller is
        // still active on the same room. Otherwise the next pass asks again.
        if (response.getOrNull() == true && active && _state.value.room?.key == room.key) {
            subscribedRoom = room
        }
        // A response of false still counts as success, so only thrown errors are reported.
        return when {
            response.isSuccess -> Result.success(Unit)
            else -> Result.failure(response.exceptionOrNull()!!)
        }
    }

    private fun releaseSubscription(room: GameChatRoom) {
        scope.launch {
            runSuspend {
                requestMutex.withLock { api.setGameChatSubscription(room, false) }
            }
        }
    }

    private suspend fun load(afterId: Long, notifyErrors: Boolean): Boolean {
        val room = _state.value.room ?: return false
        // Only full loads (the first pass and a refresh) set the busy flag. Polls update silently,
        // also those from cursor 0 while the room has no message yet.
        if (notifyErrors) _state.update { it.copy(busy = true, error = null) }
        // Polls ask the server to wait for updates, while full loads return immediately.
        val result = runSuspend { api.chat(afterId, room = room, waitForUpdates = !notifyErrors) }
        result.onSuccess { snapshot ->
            if (_state.value.room?.key == room.key) {
                roomCursor = snapshot.lastMessageId
                ChatTimelineStore.merge(snapshot)
                _state.update { it.copy(chat = ChatTimelineStore.snapshot.value, busy = false) }
            }
        }
        result.exceptionOrNull()?.let { error ->
            _state.update { it.copy(busy = false) }
            // Failed silent polls only clear busy and show no error.
            if (notifyErrors) showError(error)
        }
        return result.isSuccess
    }

    private fun showError(error: Throwable) {
        val message = error.message ?: "牌桌聊天同步失败"
        _state.update { it.copy(busy = false, error = message) }
    }

    // Wraps the block's outcome in a Result while letting cancellation propagate.
    private suspend fun <T> runSuspend(block: suspend () -> T): Result<T> =
        try {
            Result.success(block())
        } catch (cancel: CancellationException) {
            // Rethrowing lets cancel() in stopPolling end the coroutine instead of turning into a
            // failed Result.
            throw cancel
        } catch (error: Throwable) {
            Result.failure(error)
        }

    private companion object {
        const val CHAT_MAX_LENGTH = 240
        const val CHAT_REFRESH_INTERVAL_MS = 4000L
    }
}
