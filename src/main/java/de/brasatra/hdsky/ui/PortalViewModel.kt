/*
 * Keeps the portal screen's state in one MutableStateFlow of PortalUiState and turns each user
 * action into PortalApi calls whose results are copied back into that state. Login by UID and
 * code, TV scan, Telegram polling or a restored session all end in completeLogin. A session-reset
 * error in handleError replaces the whole state with a fresh logged-out PortalUiState. Most
 * actions run through launchAction, which sets busy and sends failures to handleError, while
 * success paths clear busy themselves. Game loads and game requests share gameRequestMutex, and
 * each background job field is cancelled before a new job is stored in it.
 */
package de.brasatra.hdsky.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import de.brasatra.hdsky.GameTurnService
import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.data.PortalApiException
import de.brasatra.hdsky.data.setGameAutoStart
import de.brasatra.hdsky.data.shouldResetPortalSession
import de.brasatra.hdsky.data.walletLedger
import de.brasatra.hdsky.model.AppTab
import de.brasatra.hdsky.model.AuthStep
import de.brasatra.hdsky.model.ChatMessage
import de.brasatra.hdsky.model.ChatRandomDrop
import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.model.GameSnapshot
import de.brasatra.hdsky.model.LuckySnapshot
import de.brasatra.hdsky.model.NotificationRoute
import de.brasatra.hdsky.model.PortalProfile
import de.brasatra.hdsky.model.PortalUiState
import de.brasatra.hdsky.model.TelegramChallenge
import de.brasatra.hdsky.model.WalletLedgerFilter
import de.brasatra.hdsky.model.WalletLedgerPage
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class PortalViewModel(application: Application) : AndroidViewModel(application) {
    init {
        // Property initialisers and init blocks run in declaration order, so the store is
        // initialised before chatOpen and chatCollapsed read its flows below.
        ChatVisibilityStore.initialize(application.applicationContext)
    }

    internal val api = PortalApi(application.applicationContext)
    internal val _state = MutableStateFlow(PortalUiState())
    val state: StateFlow<PortalUiState> = _state.asStateFlow()
    /**
     * In this class it is held around snapshot loads, lucky spins and the auto-signup and
     * auto-start requests, so only one of them talks to the API at a time.
     */
    internal val gameRequestMutex = Mutex()
    /**
     * Set with compareAndSet when a lucky spin starts, so further spin taps are dropped until the
     * spin ends. It is reset in that spin's finally block, in shutdown and in logout.
     */
    private val luckySpinInFlight = AtomicBoolean(false)

    /**
     * Each job field is cancelled before a replacement is stored, so at most one Telegram poll,
     * game poll loop and one-shot refresh launched from here run at once.
     */
    private var telegramJob: Job? = null
    private var gamePollJob: Job? = null
    private var refreshJob: Job? = null
    /**
     * Callback for a pending table join. handleError reports false to it and then clears it, and
     * logout clears it without calling it.
     */
    internal var gameActionCompletion: ((Boolean) -> Unit)? = null
    /**
     * Pending auto-signup callback. It is invoked with true after the snapshot is applied, or with
     * false by handleError, and then cleared.
     */
    private var gameAutoSignupCompletion: ((Boolean) -> Unit)? = null
    private var gameAutoStartCompletion: ((Boolean) -> Unit)? = null
    /**
     * Handed the selectMiniGame reference, so a restored mini app selects its game without
     * switching the selected tab.
     */
    private val miniAppRestore = MiniAppRestoreController(
        context = application,
        api = api,
        scope = viewModelScope,
        state = _state,
        selectGame = ::selectMiniGame,
    )
    val chatOpen: StateFlow<Boolean> = ChatVisibilityStore.open
    val chatCollapsed: StateFlow<Boolean> = ChatVisibilityStore.collapsed
    /**
     * A chat transfer reloads the wallet through refreshWallet, so the balance shown matches the
     * server.
     */
    val gameChat = GameChatController(
        api = api,
        scope = viewModelScope,
        onTransfer = { refreshWallet() },
        onRandomDrop = ShowRandomDropReference(this),
    )
    val gameLobby = GameLobbyController(
        api = api,
        scope = viewModelScope,
    )
    val gameLeaderboards = GameLeaderboardController(
        api = api,
        scope = viewModelScope,
    )
    private companion object {
        // Pause after each poll iteration, so the real period is the load time plus 1500 ms.
        const val GAME_REFRESH_INTERVAL_MS = 1500L
    }

    private val portalChat = PortalChatController(
        api = api,
        scope = viewModelScope,
        state = _state,
        onRefreshWallet = ::refreshWallet,
        onShowMessage = ShowMessageAction(this),
        onError = HandleErrorAction(this),
        onRandomDrop = ShowRandomDropAction(this),
    )

    /**
     * Enables game chat from the current open flag, then keeps collecting the flag. restoreSession
     * comes last, so every controller above exists before login can complete.
     */
    init {
        gameChat.setEnabled(ChatVisibilityStore.open.value)
        viewModelScope.launch {
            ChatVisibilityStore.open.collect(GameChatEnabledCollector(this@PortalViewModel))
        }
        restoreSession()
    }

    fun setUid(value: String) {
        // Keeps only digits, for example "12a34" becomes "1234", and clears any shown error.
        val uid = value.filter(Char::isDigit)
        _state.update { it.copy(uidInput = uid, error = null) }
    }

    fun setCode(value: String) {
        // Keeps at most the first six digits, for example "12-345678" becomes "123456".
        val code = value.filter(Char::isDigit).take(6)
        _state.update { it.copy(codeInput = code, error = null) }
    }

    fun submitUid() {
        val uid = _state.value.uidInput
        // Because setUid strips non-digits, a blank value here means nothing was typed.
        if (uid.isBlank()) {
            showError("请输入 HDSky UID")
            return
        }
        // The success path sets busy to false itself, as launchAction expects of every block.
        launchAction {
            val challenge = api.authStart(uid)
            _state.update {
                it.copy(
                    authStep = AuthStep.CODE,
                    loginHint = "验证码已发送给 ${challenge.displayName}，请查看 HDSky 站内信。",
                    busy = false,
                    message = "验证码已发送",
                )
            }
        }
    }

    fun submitCode() {
        // The UID and code are read from this one snapshot before the request starts.
        val state = _state.value
        // Only exactly six digits are accepted, matching the limit in setCode.
        if (state.codeInput.length != 6) {
            showError("请输入 6 位验证码")
            return
        }
        launchAction {
            val profile = api.authVerify(state.uidInput, state.codeInput)
            completeLogin(profile, "登录成功")
        }
    }

    internal suspend fun tvLoginRequest(action: String, body: JSONObject): JSONObject =
        api.tvLogin(action, body)

    /**
     * PortalApi turns the TV response into a profile, and the normal login completion then fills
     * the state.
     */
    internal fun acceptTvLogin(response: JSONObject) {
        completeLogin(api.acceptTvLogin(response), "扫码登录成功")
    }

    /**
     * Goes back to UID entry and clears the code and hint, but keeps the typed UID.
     */
    fun changeUid() {
        _state.update {
            it.copy(
                authStep = AuthStep.UID,
                codeInput = "",
                loginHint = "",
                error = null,
            )
        }
    }

    fun startTelegramLogin() {
        // Any earlier Telegram poll is cancelled so an old challenge cannot finish the login.
        telegramJob?.cancel()
        launchAction {
            val challenge = api.telegramStart()
            _state.update {
                it.copy(
                    telegramChallenge = challenge,
                    busy = false,
                    message = "请在 Telegram 中确认网页登录",
                )
            }
            // Launched in viewModelScope, not in the action's own coroutine, and only after the
            // challenge is stored in state, so polling outlives the action.
            telegramJob = viewModelScope.launch(block = StartTelegramLoginAction(this, challenge))
        }
    }

    fun selectTab(tab: AppTab) {
        // Reselecting the current tab returns early and does not restart polling.
        if (_state.value.selectedTab == tab) return
        _state.update { it.copy(selectedTab = tab, error = null) }
        when (tab) {
            // The game poll job keeps running here, but its loop only loads while the GAMES tab is
            // selected, so it idles.
            AppTab.CHAT -> portalChat.startPolling()
            AppTab.GAMES -> {
                portalChat.stopPollingIfNotMini()
                // The horse game is loaded once, and every other game gets the repeating poll.
                if (_state.value.selectedGame == GameKind.HORSE) loadHorse()
                else startGamePolling()
            }
            else -> {
                gamePollJob?.cancel()
                gamePollJob = null
                portalChat.stopPollingIfNotMini()
            }
        }
    }

    fun setChatDraft(value: String) = portalChat.setDraft(value)

    fun setChatReplyTarget(message: ChatMessage) = portalChat.setReplyTarget(message)

    fun clearChatReplyTarget() = portalChat.clearReplyTarget()

    fun openChatFromNotification() {
        selectTab(AppTab.CHAT)
    }

    fun refreshChat() = portalChat.refresh()

    fun sendChat() = portalChat.send()

    fun setMiniChatPolling(enabled: Boolean) = portalChat.setMiniPolling(enabled)

    /**
     * Updates the shared store and switches game chat right away, without waiting for the
     * collector started in init.
     */
    fun setChatOpen(value: Boolean) {
        ChatVisibilityStore.setOpen(value)
        gameChat.setEnabled(value)
    }

    fun setChatCollapsed(value: Boolean) {
        ChatVisibilityStore.setCollapsed(value)
    }

    fun selectGame(kind: GameKind) = selectGame(kind, syncTab = true)

    fun selectMiniGame(kind: GameKind) = selectGame(kind, syncTab = false)

    fun prepareMiniApp(kind: GameKind, onResolved: (GameKind?) -> Unit = {}) {
        miniAppRestore.prepare(kind, onResolved)
    }

    /**
     * Switching to another kind resets the round to 0 and drops the old snapshot, so the last
     * game's data is not shown under the new one. Reselecting the same kind keeps both.
     */
    private fun selectGame(kind: GameKind, syncTab: Boolean) {
        _state.update {
            it.copy(
                selectedTab = if (syncTab) AppTab.GAMES else it.selectedTab,
                selectedGame = kind,
                selectedRoundId = if (it.selectedGame == kind) it.selectedRoundId else 0L,
                game = if (it.selectedGame == kind) it.game else null,
                error = null,
            )
        }
        portalChat.stopPollingIfNotMini()
        // Horse has no poll loop: the running poll is cancelled and one load is made.
        if (kind == GameKind.HORSE) {
            gamePollJob?.cancel()
            gamePollJob = null
            loadHorse()
        } else {
            // With syncTab false the tab may not be GAMES, and then the poll loop waits without
            // loading.
            startGamePolling()
        }
    }

    fun selectRound(kind: GameKind, roundId: Long, fromNotification: Boolean = false) {
        // Round ids of zero or below are ignored.
        if (roundId <= 0) return
        // Only the three table games take the requested round. Other kinds keep the current one,
        // for example LUCKY with roundId 42 and current 0 loads with 0.
        val selectedRoundId = if (
            kind == GameKind.ZHAJINHUA ||
            kind == GameKind.SHOWHAND ||
            kind == GameKind.TENHALF
        ) roundId else _state.value.selectedRoundId
        _state.update {
            it.copy(
                selectedTab = AppTab.GAMES,
                selectedGame = kind,
                selectedRoundId = selectedRoundId,
                notificationRoute = if (fromNotification) {
                    NotificationRoute.Game(kind, selectedRoundId)
                } else null,
                error = null,
            )
        }
        loadGame(kind, selectedRoundId)
    }

    fun consumeNotificationRoute() {
        _state.update { it.copy(notificationRoute = null) }
    }


    fun refreshGame() {
        val state = _state.value
        if (state.selectedGame == GameKind.HORSE) loadHorse()
        else loadGame(state.selectedGame, state.selectedRoundId)
    }

    suspend fun loadWalletLedger(
        filter: WalletLedgerFilter,
        cursor: Long?,
    ): WalletLedgerPage = api.walletLedger(filter, cursor)

    /**
     * Runs outside launchAction, so it never sets busy. Failures still go through handleError.
     */
    fun refreshWallet() {
        viewModelScope.launch {
            suspendRunCatching(FetchWalletProfile(this@PortalViewModel))
                .onSuccess { applyProfile(it) }
                .onFailure { handleError(it) }
        }
    }

    fun dailyCheckin() {
        // Returns at once if today's check-in is already recorded.
        if (_state.value.dailyCheckin.checkedIn) return
        launchAction {
            val result = api.dailyCheckin()
            result.profile?.let(::applyProfile)
            showMessage(result.message)
        }
    }

    fun submitExchange(direction: String, amountText: String) {
        // Text that is not a whole number, and values of zero or below, are rejected, for example
        // "abc" or "0".
        val amount = amountText.toLongOrNull()
        if (amount == null || amount <= 0) {
            showError("请输入有效的兑换数量")
            return
        }
        launchAction {
            val result = api.exchange(direction, amount)
            result.profile?.let(::applyProfile)
            showMessage(result.message)
        }
    }

    fun previewTransfer(uidText: String, amountText: String) {
        val target = uidText.toLongOrNull()
        // The recipient UID must parse as a positive number before any request is made.
        if (target == null || target <= 0) {
            showError("请输入有效的收款 UID")
            return
        }
        val amount = amountText.toLongOrNull()
        // Amounts under 100 are rejected, for example "99".
        if (amount == null || amount < 100) {
            showError("转赠金额最低 100 银元")
            return
        }
        launchAction {
            val preview = api.transferPreview(uidText, amount)
            _state.update { it.copy(transferPreview = preview, busy = false) }
        }
    }

    fun confirmTransfer() {
        // Does nothing without a preview. The preview is cleared only after the transfer succeeds,
        // so a failure leaves it open.
        val preview = _state.value.transferPreview ?: return
        launchAction {
            val result = api.transfer(preview)
            result.profile?.let(::applyProfile)
            _state.update { it.copy(transferPreview = null) }
            showMessage(result.message)
        }
    }

    fun closeTransferPreview() {
        _state.update { it.copy(transferPreview = null) }
    }

    fun gameAction(action: String, amount: Long = 0L, roundId: Long = 0L) {
        val kind = _state.value.selectedGame
        // Horse games use horseAction and horseRaceAction instead.
        if (kind == GameKind.HORSE) return
        if (kind == GameKind.LUCKY) {
            // The spin count comes from amount and is at least 1, so amount 0 gives one spin.
            val spins = amount.toInt().coerceAtLeast(1)
            // If a spin is already running, this tap is dropped before any sound or request.
            if (!luckySpinInFlight.compareAndSet(false, true)) return
            GameVoicePrompts.play(getApplication(), "lucky_spin")
            launchAction {
                try {
                    val (snapshot, message) = gameRequestMutex.withLock {
                        api.spinLucky(spins)
                    }
                    _state.update { it.copy(lucky = snapshot, busy = false) }
                    showMessage(message)
                    GameVoicePrompts.play(getApplication(), gameVoiceKey(kind, "spin"))
                    refreshWallet()
                } finally {
                    luckySpinInFlight.set(false)
                }
            }
            return
        }
        launchAction {
            GameActionLambda(kind, action, amount, roundId, this).invoke()
            // showMessage also clears busy, which finishes the launchAction contract.
            showMessage("对局操作成功")
            gameChat.refresh()
        }
    }

    fun joinGameTable(
        kind: GameKind,
        roundId: Long,
        amount: Long = 0L,
        onComplete: (Boolean) -> Unit,
    ) {
        // Horse and lucky have no tables, so the callback gets false at once.
        if (kind == GameKind.HORSE || kind == GameKind.LUCKY) {
            onComplete(false)
            return
        }
        // Must come before gameAction, which reads the selected game from state to decide which
        // kind to act on.
        _state.update { it.copy(selectedGame = kind, selectedRoundId = roundId) }
        gameActionCompletion = onComplete
        gameAction("join", amount, roundId)
    }

    fun setGameAutoSignup(
        kind: GameKind,
        enabled: Boolean,
        minAmount: Long,
        maxAmount: Long,
        rounds: Int,
        onComplete: (Boolean) -> Unit = {},
    ) {
        // Auto-signup is only offered for the three table games. Other kinds get false without a
        // request.
        if (
            kind != GameKind.ZHAJINHUA &&
            kind != GameKind.SHOWHAND &&
            kind != GameKind.TENHALF
        ) {
            onComplete(false)
            return
        }
        gameAutoSignupCompletion = onComplete
        launchAction {
            val snapshot = gameRequestMutex.withLock {
                api.setGameAutoSignup(kind, enabled, minAmount, maxAmount, rounds)
            }
            // Picks the table id if it is positive, else the round id, else keeps the current
            // round. For example, table id 0 and round id 17 give 17.
            _state.update { state ->
                state.copy(
                    selectedRoundId = snapshot.selectedTableId.takeIf { it > 0 }
                        ?: snapshot.roundId.takeIf { it > 0 }
                        ?: state.selectedRoundId,
                    game = snapshot,
                    busy = false,
                )
            }
            gameAutoSignupCompletion?.invoke(true)
            gameAutoSignupCompletion = null
            showMessage(if (enabled) "自动报名已开启" else "自动报名已关闭")
        }
    }

    fun setGameAutoStart(
        kind: GameKind,
        enabled: Boolean,
        amount: Long,
        rounds: Int,
        onComplete: (Boolean) -> Unit = {},
    ) {
        // Same kind check as auto-signup.
        if (
            kind != GameKind.ZHAJINHUA &&
            kind != GameKind.SHOWHAND &&
            kind != GameKind.TENHALF
        ) {
            onComplete(false)
            return
        }
        gameAutoStartCompletion = onComplete
        launchAction {
            val snapshot = gameRequestMutex.withLock {
                api.setGameAutoStart(kind, enabled, amount, rounds)
            }
            _state.update { state ->
                state.copy(
                    selectedRoundId = snapshot.selectedTableId.takeIf { it > 0 }
                        ?: snapshot.roundId.takeIf { it > 0 }
                        ?: state.selectedRoundId,
                    game = snapshot,
                    busy = false,
                )
            }
            gameAutoStartCompletion?.invoke(true)
            gameAutoStartCompletion = null
            showMessage(if (enabled) "自动开局已开启" else "自动开局已关闭")
        }
    }

    fun sendGameEmote(key: String, roundId: Long = 0L) {
        // Emotes are only sent while ZHAJINHUA is selected.
        if (_state.value.selectedGame != GameKind.ZHAJINHUA) return
        launchAction {
            SendGameEmoteAction(roundId, this, key).invoke()
            _state.update { it.copy(busy = false) }
        }
    }

    fun horseAction(action: String, value: String = "") {
        launchAction {
            val snapshot = api.horseAction(action, value)
            _state.update { it.copy(horse = snapshot, busy = false) }
            showMessage("养马操作成功")
            GameVoicePrompts.play(getApplication(), horseVoiceKey(action))
            // The wallet is reloaded after each horse action.
            refreshWallet()
        }
    }

    fun horseRaceAction(action: String, amount: Long = 0L) {
        launchAction {
            val snapshot = api.horseRaceAction(action, amount)
            _state.update { it.copy(horse = snapshot, busy = false) }
            showMessage("赛马操作成功")
            GameVoicePrompts.play(getApplication(), horseRaceVoiceKey(action))
            refreshWallet()
        }
    }

    fun consumeMessage() {
        _state.update { it.copy(message = null) }
    }

    fun consumeRandomDropNotice() {
        _state.update { it.copy(randomDropNotice = null) }
    }

    fun shutdown() {
        luckySpinInFlight.set(false)
        // After this, coroutines started in viewModelScope are cancelled at once, so the model
        // stops acting.
        viewModelScope.cancel()
    }

    fun logout() {
        viewModelScope.launch {
            // A failed server logout is ignored, so the local teardown below always runs.
            runCatching { api.logout() }
            telegramJob?.cancel()
            gamePollJob?.cancel()
            portalChat.reset()
            gameChat.reset()
            ChatTimelineStore.clear()
            gameLobby.reset()
            gameLeaderboards.reset()
            refreshJob?.cancel()
            GameTurnService.stop(getApplication())
            gameActionCompletion = null
            gameAutoSignupCompletion = null
            gameAutoStartCompletion = null
            luckySpinInFlight.set(false)
            // loading = false so the login form shows, not the restore spinner.
            _state.value = PortalUiState(loading = false)
        }
    }

    private fun restoreSession() {
        viewModelScope.launch {
            // On success the login completes with no message. On failure the login form shows with
            // no error.
            suspendRunCatching(FetchSessionProfile(this@PortalViewModel))
                .onSuccess { completeLogin(it, null) }
                .onFailure {
                    _state.update { current ->
                        current.copy(loading = false, authenticated = false)
                    }
                }
        }
    }

    private fun loadGame(kind: GameKind, roundId: Long = _state.value.selectedRoundId) {
        // Shares refreshJob with loadHorse, so a new one-shot load replaces any earlier one.
        refreshJob?.cancel()
        refreshJob = viewModelScope.launch {
            loadGameOnce(kind, roundId)
        }
    }

    private fun startGamePolling() {
        gamePollJob?.cancel()
        gamePollJob = viewModelScope.launch {
            // Reads fresh state every pass, so game or round changes apply without restarting the
            // loop. Loads are skipped while the app is not in the foreground.
            while (isActive) {
                val state = _state.value
                if (
                    PortalForegroundStore.active.value &&
                    state.selectedTab == AppTab.GAMES
                ) {
                    loadGameOnce(state.selectedGame, state.selectedRoundId)
                }
                delay(GAME_REFRESH_INTERVAL_MS)
            }
        }
    }

    private suspend fun loadGameOnce(kind: GameKind, roundId: Long) {
            if (kind == GameKind.HORSE) return
            // The lock is held across the load and the state update.
            gameRequestMutex.withLock {
                suspendRunCatching(LoadGameOnceLambda(this, kind, roundId)).onSuccess { loaded ->
                    if (loaded is LuckySnapshot) {
                        _state.update {
                            // A lucky snapshot is merged with the one already held instead of
                            // replacing it.
                            it.copy(lucky = mergeLuckySnapshot(it.lucky, loaded))
                        }
                    } else {
                        val snapshot = loaded as GameSnapshot
                        // Table games take the table id, else the round id, else 0. Other kinds
                        // keep the current selection.
                        val selectedRoundId = if (
                            kind == GameKind.ZHAJINHUA ||
                            kind == GameKind.SHOWHAND ||
                            kind == GameKind.TENHALF
                        ) {
                            snapshot.selectedTableId.takeIf { it > 0 }
                                ?: snapshot.roundId.takeIf { it > 0 }
                                ?: 0L
                        } else _state.value.selectedRoundId
                        _state.update {
                            it.copy(game = snapshot, selectedRoundId = selectedRoundId)
                        }
                    }
            }.onFailure {
                // A snapshot failure shows the error but leaves completions of waiting actions
                // pending; those actions report their own result.
                handleError(it, failPending = false)
            }
        }
    }

    private fun loadHorse() {
        refreshJob?.cancel()
        refreshJob = viewModelScope.launch {
            // Horse snapshots load without gameRequestMutex. Failures go to handleError with
            // pending callbacks failed.
            suspendRunCatching(LoadHorseLambda(this@PortalViewModel))
                .onSuccess { snapshot -> _state.update { it.copy(horse = snapshot) } }
                .onFailure { handleError(it) }
        }
    }

    internal suspend fun pollTelegram(challenge: TelegramChallenge) {
        // expiresIn is in seconds, for example 300 gives a deadline 300000 ms from now.
        val deadline = System.currentTimeMillis() + challenge.expiresIn * 1000L
        while (currentCoroutineContext().isActive && System.currentTimeMillis() < deadline) {
            // Waits before each query, so the first status check comes 1.5 s after the start.
            delay(1500)
            suspendRunCatching(PollTelegramStatus(this, challenge))
                .onSuccess { status ->
                    when (status.status) {
                        "confirmed" -> {
                            // completeLogin does not suspend, so it still runs when the cancelled
                            // job is the one running this loop. A confirmed status with no profile
                            // only stops polling.
                            telegramJob?.cancel()
                            status.profile?.let { completeLogin(it, "Telegram 登录成功") }
                        }
                        "expired", "rejected" -> {
                            val message = status.error.ifBlank { "Telegram 登录未完成" }
                            _state.update {
                                it.copy(telegramChallenge = null, busy = false, error = message)
                            }
                            telegramJob?.cancel()
                        }
                    }
                }
                .onFailure { failure ->
                    _state.update {
                        // A failed query shows an error but polling goes on.
                        it.copy(error = failure.message ?: "Telegram 状态查询失败")
                    }
                }
        }
        // The challenge is still set and the coroutine was not cancelled only when the deadline
        // passed without a final status.
        if (_state.value.telegramChallenge != null && currentCoroutineContext().isActive) {
            _state.update {
                it.copy(
                    telegramChallenge = null,
                    busy = false,
                    error = "Telegram 登录请求已过期，请重新发起",
                )
            }
        }
    }

    /**
     * Resets the auth form to the UID step and clears the code and Telegram challenge, but keeps
     * uidInput.
     */
    private fun completeLogin(profile: PortalProfile, message: String?) {
        _state.update {
            it.copy(
                loading = false,
                busy = false,
                authenticated = true,
                authStep = AuthStep.UID,
                codeInput = "",
                account = profile.account,
                wallet = profile.wallet,
                dailyCheckin = profile.dailyCheckin,
                todayInfo = profile.todayInfo,
                telegramChallenge = null,
                message = message,
                error = null,
            )
        }
    }

    /**
     * Unlike completeLogin, it leaves auth fields, messages and errors as they are.
     */
    private fun applyProfile(profile: PortalProfile) {
        _state.update {
            it.copy(
                account = profile.account,
                wallet = profile.wallet,
                dailyCheckin = profile.dailyCheckin,
                todayInfo = profile.todayInfo,
                busy = false,
            )
        }
    }

    internal fun showMessage(message: String) {
        _state.update { it.copy(busy = false, message = message) }
    }

    internal fun showRandomDrop(drop: ChatRandomDrop) {
        _state.update { it.copy(randomDropNotice = drop) }
    }

    internal fun handleError(throwable: Throwable, failPending: Boolean = true) {
        val message = portalErrorMessage(throwable)
        // A PortalApiException the helper marks as session-ending triggers a full reset.
        if (
            throwable is PortalApiException &&
            shouldResetPortalSession(throwable.statusCode, throwable.message, throwable.code)
        ) {
            telegramJob?.cancel()
            gamePollJob?.cancel()
            refreshJob?.cancel()
            portalChat.reset()
            gameChat.reset()
            ChatTimelineStore.clear()
            // loading = false so the login form shows instead of the restore spinner.
            _state.value = PortalUiState(
                loading = false,
                error = "登录状态已失效，请重新验证 HDSky UID",
            )
            return
        }
        _state.update {
            it.copy(busy = false, error = message)
        }
        // With failPending false only the error is shown.
        if (!failPending) return
        // Every pending completion is reported as failed.
        gameActionCompletion?.invoke(false)
        gameActionCompletion = null
        gameAutoSignupCompletion?.invoke(false)
        gameAutoSignupCompletion = null
        gameAutoStartCompletion?.invoke(false)
        gameAutoStartCompletion = null
    }

    private fun showError(message: String) {
        _state.update { it.copy(busy = false, error = message) }
    }

    private fun launchAction(block: suspend () -> Unit) {
        viewModelScope.launch {
            // Every call gets its own coroutine. Concurrent actions are not merged, and the first
            // to finish clears busy.
            _state.update { it.copy(busy = true, error = null) }
            // Failures clear busy through handleError; on success the block clears it itself.
            suspendRunCatching { block() }.onFailure(HandleErrorAction(this@PortalViewModel))
        }
    }

    // Like runCatching, but lets cancellation propagate.
    private suspend fun <T> suspendRunCatching(block: suspend () -> T): Result<T> =
        try {
            Result.success(block())
        } catch (e: Throwable) {
            // Rethrowing keeps a cancelled job, such as a replaced refreshJob, from reaching
            // handleError as a failure.
            if (e is CancellationException) throw e
            Result.failure(e)
        }

}
