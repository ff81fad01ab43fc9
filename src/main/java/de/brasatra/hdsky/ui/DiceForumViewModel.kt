/*
 * Keeps the dice screen's state in one StateFlow and drives it with separate coroutine jobs:
 * overview refresh, periodic polling, manual batch betting and auto-bet control. User edits to bet
 * toggles, amounts, round count and pause kinds are ignored while autoBet.configLocked is set, and
 * amounts are saved per kind in SharedPreferences. Overview responses pass through applyOverview,
 * batch-bet responses through applyBetResponse, and API errors through handleApiError. A
 * successful batch bet triggers a refresh so the server's view of the round replaces the locally
 * merged bets.
 */
package de.brasatra.hdsky.ui

import android.app.Application
import android.content.Context
import androidx.core.content.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import de.brasatra.hdsky.data.DiceForumApi
import de.brasatra.hdsky.data.PortalApiException
import de.brasatra.hdsky.model.DiceBatchBetResponse
import de.brasatra.hdsky.model.DiceBetKind
import de.brasatra.hdsky.model.DiceBetLine
import de.brasatra.hdsky.model.DiceBetLineStatus
import de.brasatra.hdsky.model.DiceBetResult
import de.brasatra.hdsky.model.DiceCurrentRound
import de.brasatra.hdsky.model.DiceForumOverview
import de.brasatra.hdsky.model.DiceForumUiState
import de.brasatra.hdsky.model.DiceMyBet
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class DiceForumViewModel(application: Application) : AndroidViewModel(application) {
    private val api = DiceForumApi(application.applicationContext)
    private val preferences = application.getSharedPreferences("dice_forum_preferences", Context.MODE_PRIVATE)
    /**
     * The initial state reads remembered amounts through preferences, so preferences must stay
     * declared above this property, or it would still be null during initialization.
     */
    private val _state = MutableStateFlow(
        DiceForumUiState(betAmounts = loadRememberedAmounts()),
    )
    val state: StateFlow<DiceForumUiState> = _state.asStateFlow()
    private var refreshJob: Job? = null
    private var betJob: Job? = null
    private var autoControlJob: Job? = null
    private var autoPollJob: Job? = null
    /**
     * Lets setScreenActive ignore repeated calls with the same value, so polling is not restarted
     * on every call.
     */
    private var screenActive = false
    /**
     * Id of the last auto-bet run whose configuration was copied into the editable fields. Empty
     * means none has been copied yet.
     */
    private var hydratedAutoRunId = ""

    /**
     * Deactivating cancels only the poll loop. A refresh already in flight still completes and
     * updates the state.
     */
    fun setScreenActive(active: Boolean) {
        if (screenActive == active) return
        screenActive = active
        if (!active) {
            autoPollJob?.cancel()
            autoPollJob = null
            return
        }
        refresh()
        autoPollJob?.cancel()
        // Refreshes at once, then every 4 seconds while the screen is active, unless a refresh is
        // still in flight; the loop ends when the job is cancelled.
        autoPollJob = viewModelScope.launch {
            while (isActive) {
                delay(4_000)
                if (refreshJob?.isActive != true) refresh()
            }
        }
    }

    /**
     * Cancelling the previous job means only the newest overview is applied. loading is set only
     * when no records exist yet, so an existing list stays visible during later refreshes.
     */
    fun refresh() {
        refreshJob?.cancel()
        refreshJob = viewModelScope.launch {
            _state.update {
                it.copy(
                    loading = it.records.isEmpty(),
                    refreshing = true,
                    error = null,
                )
            }
            try {
                applyOverview(api.loadOverview())
            } catch (error: CancellationException) {
                throw error
            } catch (error: PortalApiException) {
                handleApiError(error)
            } catch (error: Throwable) {
                _state.update {
                    it.copy(
                        loading = false,
                        refreshing = false,
                        error = error.message ?: "掷骰子开奖记录读取失败",
                    )
                }
            }
        }
    }

    /**
     * A kind with no entry counts as disabled, so the first toggle enables it.
     */
    fun toggleBet(kind: DiceBetKind) {
        if (_state.value.autoBet.configLocked) return
        _state.update { state ->
            state.copy(
                betEnabled = state.betEnabled.toMutableMap().apply {
                    this[kind] = !(this[kind] ?: false)
                },
            )
        }
    }

    fun setAmount(kind: DiceBetKind, value: String) {
        if (_state.value.autoBet.configLocked) return
        // Keeps only digits and at most 10 of them. For example, "12a3" becomes "123". The
        // 10-digit cap keeps the value within Long range for buildBetLines.
        val normalized = value.filter(Char::isDigit).take(10)
        // The cleaned value is persisted before the state update, so it survives process restarts
        // even if it is never submitted.
        preferences.edit { putString(amountKey(kind), normalized) }
        _state.update { state ->
            state.copy(
                betAmounts = state.betAmounts.toMutableMap().apply {
                    this[kind] = normalized
                },
                error = null,
            )
        }
    }

    fun submitBets() {
        val state = _state.value
        // Refused while a batch is in flight or auto-betting runs. buildBetLines has already set
        // an error whenever it returns null.
        if (state.betting || state.autoBet.running) return
        val lines = buildBetLines(state) ?: return
        betJob?.cancel()
        betJob = viewModelScope.launch {
            // Every line is shown as pending until the response replaces the list or an error
            // marks the leftovers as unconfirmed.
            _state.update {
                it.copy(
                    betting = true,
                    betResults = lines.map { line ->
                        DiceBetResult(line, DiceBetLineStatus.PENDING, "VPS 处理中…")
                    },
                    error = null,
                    message = null,
                )
            }
            try {
                val response = api.submitBets(lines)
                applyBetResponse(response)
                refresh()
            } catch (error: CancellationException) {
                throw error
            } catch (error: PortalApiException) {
                handleApiError(error, duringBetting = true)
            } catch (error: IOException) {
                _state.update {
                    it.copy(
                        betResults = it.betResults.pendingAsUnconfirmed(),
                        error = "下注请求超时，正在确认论坛回复；请刷新当前下注主题",
                    )
                }
            } catch (error: Throwable) {
                _state.update {
                    it.copy(
                        betResults = it.betResults.pendingAsUnconfirmed(),
                        error = error.message ?: "批量下注失败",
                    )
                }
            } finally {
                _state.update {
                    it.copy(
                        betting = false,
                    )
                }
            }
        }
    }

    fun setAutoRounds(value: String) {
        if (_state.value.autoBet.configLocked) return
        // Keeps the first three digits. For example, "1a250" becomes "125" and becomes 125. Empty
        // or non-numeric input becomes 0, which the start error text treats as unlimited rounds.
        val number = value.filter(Char::isDigit)
            .take(3)
            .toIntOrNull()
            ?.coerceAtMost(999)
            ?: 0
        _state.update { it.copy(autoRounds = number, error = null) }
    }

    fun toggleAutoPause(kind: DiceBetKind) {
        if (_state.value.autoBet.configLocked) return
        _state.update { state ->
            state.copy(
                autoPauseKinds = state.autoPauseKinds.toMutableSet().apply {
                    // add returns false when the kind is already present, so a second call removes
                    // it.
                    if (!add(kind)) remove(kind)
                },
            )
        }
    }

    fun startAutoBet() {
        val state = _state.value
        if (state.autoBet.running || state.betting) return
        // Only one start or control request may run at a time. A second tap is dropped.
        if (autoControlJob?.isActive == true) return
        // A paused or errored run is resumed on the server instead of starting a new one, so the
        // current bet lines are not rebuilt or checked.
        if (state.autoBet.status == "PAUSED" || state.autoBet.status == "ERROR") {
            controlAutoBet("resume")
            return
        }
        if (state.autoRounds !in 0..999) {
            showError("请输入 0 至 999 的自动下注总轮数，留空或 0 表示无限")
            return
        }
        val lines = buildBetLines(state) ?: return
        autoControlJob = viewModelScope.launch {
            _state.update {
                it.copy(
                    autoBet = it.autoBet.copy(message = "正在请求 VPS 启动自动下注…"),
                    error = null,
                )
            }
            try {
                // Uses the snapshot taken at the call, so edits made while the request runs do not
                // change what is sent.
                val autoBet = api.startAutoBet(lines, state.autoRounds, state.autoPauseKinds)
                _state.update { it.copy(autoBet = autoBet, error = null) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: PortalApiException) {
                handleApiError(error)
            } catch (error: Throwable) {
                _state.update {
                    it.copy(
                        autoBet = it.autoBet.copy(message = error.message ?: "自动下注启动失败"),
                        error = error.message ?: "自动下注失败",
                    )
                }
            }
        }
    }

    fun pauseAutoBet() {
        if (!_state.value.autoBet.running) return
        controlAutoBet("pause")
    }

    fun stopAutoBet() {
        // Gated on configLocked rather than running, unlike pause.
        if (!_state.value.autoBet.configLocked) return
        controlAutoBet("stop")
    }

    fun consumeMessage() {
        _state.update { it.copy(message = null) }
    }

    fun consumeError() {
        _state.update { it.copy(error = null) }
    }

    /**
     * Drops the request if another control job is active. A successful response replaces the whole
     * autoBet state.
     */
    private fun controlAutoBet(action: String) {
        if (autoControlJob?.isActive == true) return
        autoControlJob = viewModelScope.launch {
            _state.update {
                it.copy(
                    autoBet = it.autoBet.copy(message = "正在请求 VPS…"),
                    error = null,
                )
            }
            try {
                val autoBet = api.controlAutoBet(action)
                _state.update { it.copy(autoBet = autoBet, error = null) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: PortalApiException) {
                handleApiError(error)
            } catch (error: Throwable) {
                _state.update { it.copy(error = error.message ?: "自动下注操作失败") }
            }
        }
    }

    /**
     * On the first overview that carries a given non-blank runId, the server's bet lines overwrite
     * the amounts and enable those kinds, and rounds and pause kinds are copied too. Later polls
     * with the same runId leave user edits alone. Kinds missing from the server's lines keep their
     * local values. A successful load also clears sessionExpired.
     */
    private fun applyOverview(overview: DiceForumOverview) {
        // Take over the server's auto-bet configuration once per new run.
        val newAutoState = overview.autoBet.runId.isNotBlank() &&
            overview.autoBet.runId != hydratedAutoRunId
        _state.update { state ->
            val overviewMap = overview.autoBet.bets.associateBy(DiceBetLine::kind)
            val amounts = state.betAmounts.toMutableMap()
            val enabled = state.betEnabled.toMutableMap()
            if (newAutoState) {
                overviewMap.forEach { (kind, line) ->
                    amounts[kind] = line.amount.toString()
                    enabled[kind] = true
                }
            }
            state.copy(
                hasCookie = overview.cookieConfigured,
                cookieStatus = overview.cookieStatus,
                sessionExpired = false,
                loading = false,
                refreshing = false,
                records = overview.records,
                statistics = overview.statistics,
                currentRound = overview.currentRound,
                betEnabled = enabled,
                betAmounts = amounts,
                autoBet = overview.autoBet,
                autoRounds = if (newAutoState) overview.autoBet.totalRounds else state.autoRounds,
                autoPauseKinds = if (newAutoState) overview.autoBet.pauseKinds else state.autoPauseKinds,
                siteMagic = overview.siteMagic,
                error = null,
            )
        }
        // Recorded only after the update, so the comparison inside the update lambda still sees
        // the previous id.
        if (newAutoState) hydratedAutoRunId = overview.autoBet.runId
    }

    /**
     * The server's per-line results replace the pending list wholesale.
     */
    private fun applyBetResponse(response: DiceBatchBetResponse) {
        _state.update { state ->
            state.copy(
                betResults = response.lines,
                currentRound = state.currentRound.mergeSubmittedBets(response),
                message = response.message,
            )
        }
    }

    /**
     * A null round stays null, and a round for a different topic is returned unchanged. Successful
     * or skipped lines overwrite any existing bet of the same kind. For example, an existing 100
     * on one kind plus a successful 200 for it leaves 200. The result is ordered by
     * DiceBetKind.entries.
     */
    private fun DiceCurrentRound?.mergeSubmittedBets(response: DiceBatchBetResponse): DiceCurrentRound? {
        val round = this ?: return null
        if (round.topicId != response.topicId) return round
        val merged = round.myBets.associateBy(DiceMyBet::kind).toMutableMap()
        response.lines
            .filter {
                it.status == DiceBetLineStatus.SUCCESS ||
                    it.status == DiceBetLineStatus.SKIPPED
            }
            .forEach { result ->
                merged[result.line.kind] = DiceMyBet(result.line.kind, result.line.amount)
            }
        return round.copy(
            myBets = DiceBetKind.entries.mapNotNull(merged::get),
        )
    }

    /**
     * Returns null, with an error already shown, when no round is open for betting, when any
     * enabled amount is missing or not positive, or when nothing is enabled.
     */
    private fun buildBetLines(state: DiceForumUiState): List<DiceBetLine>? {
        val round = state.currentRound
        if (round == null || !round.canBet) {
            showError("当前没有开放下注的掷骰子主题，请刷新后重试")
            return null
        }
        return buildList {
            DiceBetKind.entries.forEach { kind ->
                if (state.betEnabled[kind] != true) return@forEach
                val value = state.betAmounts[kind].orEmpty().toLongOrNull()
                if (value == null || value <= 0) {
                    showError("请输入${kind.label}的有效金额")
                    // buildList is inline, so this returns null from buildBetLines itself. The
                    // first bad amount aborts the whole batch.
                    return null
                }
                add(DiceBetLine(kind, value))
            }
        }.takeIf { it.isNotEmpty() } ?: run {
            showError("请至少选择一个下注选项")
            null
        }
    }

    private fun handleApiError(error: PortalApiException, duringBetting: Boolean = false) {
        // A cookie problem is recognised either by an error code or by HTTP 409 with "Cookie" in
        // the message. Any other API error sets cookieStatus to ERROR but keeps hasCookie as it
        // was.
        val cookieRequired = error.code == "dice_cookie_required"
        val cookieExpired = error.code == "dice_cookie_expired"
        val serverCookieError = error.statusCode == 409 &&
            error.message.orEmpty().contains("Cookie")
        _state.update { state ->
            state.copy(
                hasCookie = if (cookieRequired || cookieExpired || serverCookieError) false else state.hasCookie,
                cookieStatus = when {
                    cookieExpired || serverCookieError -> "EXPIRED"
                    cookieRequired -> "NOT_CONFIGURED"
                    else -> "ERROR"
                },
                sessionExpired = cookieExpired || serverCookieError,
                loading = false,
                refreshing = false,
                betting = if (duringBetting) false else state.betting,
                betResults = if (duringBetting) state.betResults.pendingAsUnconfirmed() else state.betResults,
                error = error.message,
            )
        }
    }

    /**
     * Only PENDING entries change, becoming FAILED with a hint to refresh. Results that are
     * already settled are kept as they are.
     */
    private fun List<DiceBetResult>.pendingAsUnconfirmed(): List<DiceBetResult> = map { result ->
        if (result.status != DiceBetLineStatus.PENDING) return@map result
        result.copy(
            status = DiceBetLineStatus.FAILED,
            message = "状态未确认，请刷新当前下注主题",
        )
    }

    /**
     * A missing preference yields an empty string, so the map has an entry for every kind.
     */
    private fun loadRememberedAmounts(): Map<DiceBetKind, String> = DiceBetKind.entries.associateWith { kind ->
        preferences.getString(amountKey(kind), "").orEmpty()
    }

    /**
     * The key is built from the lowercased enum name, so renaming a constant orphans its saved
     * amount.
     */
    private fun amountKey(kind: DiceBetKind): String =
        "amount_${kind.name.lowercase()}"

    private fun showError(message: String) {
        _state.update { it.copy(error = message) }
    }

    override fun onCleared() {
        refreshJob?.cancel()
        betJob?.cancel()
        autoControlJob?.cancel()
        autoPollJob?.cancel()
        super.onCleared()
    }
}
