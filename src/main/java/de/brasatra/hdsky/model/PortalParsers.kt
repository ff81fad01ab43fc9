/*
 * Turns the portal's JSON responses into the app's snapshot models for the profile, the card
 * games, the lucky wheel and the horse. Each public parse function takes a response root and looks
 * up its section object. A missing section becomes an empty JSONObject, so fields fall back to
 * literal defaults instead of throwing. Most list helpers return an empty list for an absent array
 * and skip elements that are not objects. History arrays go through parseStructuredHistory, which
 * picks a formatter by the keys an entry carries. formatHistoryNumber and signedHistoryAmount give
 * all history text the same number style.
 */
package de.brasatra.hdsky.model

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Accepts either a wrapper with a "profile" object or the profile fields placed directly at the
 * root. A missing account or wallet object becomes empty, so every Account and Wallet field takes
 * its literal default.
 */
fun parseProfile(root: JSONObject): PortalProfile {
    val profileInfo = root.optJSONObject("profile") ?: root
    val accountInfo = profileInfo.optJSONObject("account") ?: JSONObject()
    val walletInfo = profileInfo.optJSONObject("wallet") ?: JSONObject()
    val account = Account(
        displayName = accountInfo.optString("displayName", "社区用户"),
        hdskyUid = accountInfo.optLong("hdskyUid", 0L),
        telegramLinked = accountInfo.optBoolean("telegramLinked", false),
        identityType = accountInfo.optString("identityType", "")
    )
    // magic stays null when the key is absent or JSON null, so "no value" stays distinct from a
    // real 0. recent and exchanges come back empty when their arrays are missing.
    val wallet = Wallet(
        balance = walletInfo.optLong("balance", 0L),
        magic = if (walletInfo.isNull("magic")) null else walletInfo.optLong("magic", 0L),
        recent = parseLedger(walletInfo.optJSONArray("recent")),
        exchanges = parseExchanges(walletInfo.optJSONArray("exchanges"))
    )
    val dailyCheckin = parseDailyCheckin(profileInfo.optJSONObject("dailyCheckin"))
    // todayInfo is looked for in the profile object first and then at the root, so a response that
    // places it beside "profile" still fills it. In the unwrapped form both lookups hit the same
    // object.
    val todayInfo = parseTodayInfo(profileInfo.optJSONObject("todayInfo") ?: root.optJSONObject("todayInfo"))
    return PortalProfile(account, wallet, dailyCheckin, todayInfo)
}

/**
 * Builds one GameSnapshot for the given kind from root.game, while root.result supplies only the
 * action message. Missing game, limits, autoSignup and self objects become empty objects. dealer
 * stays nullable, so its string fields end up empty when it is absent.
 */
fun parseGame(root: JSONObject, kind: GameKind): GameSnapshot {
    val game = root.optJSONObject("game") ?: JSONObject()
    val result = root.optJSONObject("result")
    // Without a result object, or without a message in it, the action message is the empty string.
    val resultMessage = result?.optString("message", "").orEmpty()
    val limits = game.optJSONObject("limits") ?: JSONObject()
    val autoSignup = game.optJSONObject("autoSignup") ?: JSONObject()
    val autoStart = parseGameAutoStart(game, limits)
    val self = game.optJSONObject("self") ?: JSONObject()
    val dealer = game.optJSONObject("dealer")
    // rawSelfCards is read once and reused, both for the player override below and for the
    // snapshot's own cards field.
    val rawSelfCards = parsePortalCards(self)
    // The viewed flag prefers "holeCardViewed" and falls back to "seen". It defaults to false when
    // neither key is present.
    val selfHoleCardViewed = self.optBoolean("holeCardViewed", self.optBoolean("seen", false))
    val players = parsePlayers(game.optJSONArray("players"), kind).map { player ->
        // In showhand the own hole cards become visible once they were viewed
        if (kind == GameKind.SHOWHAND && player.isSelf && selfHoleCardViewed && rawSelfCards.isNotEmpty()) {
            // cardCount never drops below the number of revealed cards. A player listed with
            // cardCount 2 and three raw cards ends up with 3.
            player.copy(
                cards = rawSelfCards,
                cardCount = maxOf(player.cardCount, rawSelfCards.size),
                handHidden = false
            )
        } else {
            player
        }
    }
    val actions = parseGameActions(game)
    val showhandConfirmations = game.optJSONObject("showhandConfirmations")
    // A non-blank currentPlayerName from the server wins. Otherwise the first player flagged
    // current supplies the name, and with no player flagged it stays empty.
    val currentPlayerName = game.optString("currentPlayerName", "").ifBlank {
        players.firstOrNull { it.isCurrent }?.name.orEmpty()
    }
    // Several fields read a preferred key and then a fallback: phase uses phaseLabel then phase,
    // amount uses amount then ante, handStatus tries handTypeLabel, status and handType in turn,
    // and selectedTableId defaults to roundId. streetCount and anteStep are clamped to at least 1,
    // so a streetCount of 0 becomes 1. Both actions and actionMeta drop any entry keyed "status"
    // in any letter case, which keeps the two lists in step. The auto-signup bounds use the same
    // limit chain as minAmount and maxAmount, ending at 100 and 10000.
    return GameSnapshot(
        kind = kind.name,
        active = game.optBoolean("active", false),
        roundId = game.optLong("roundId", 0L),
        selectedTableId = game.optLong("selectedTableId", game.optLong("roundId", 0L)),
        phase = game.optString("phaseLabel", game.optString("phase", "等待开局")),
        roundNo = game.optInt("roundNo", 0),
        streetNo = game.optInt("streetNo", 0),
        streetCount = maxOf(game.optInt("streetCount", 4), 1),
        deadlineAtMs = game.optLong("deadlineAtMs", 0L),
        amount = game.optLong("amount", game.optLong("ante", 0L)),
        pot = game.optLong("pot", 0L),
        currentBet = game.optLong("currentBet", 0L),
        streetUnit = game.optLong("streetUnit", 0L),
        raiseCount = game.optInt("raiseCount", 0),
        showhandActive = game.optBoolean("showhandActive", false),
        showhandTarget = game.optLong("showhandTarget", 0L),
        showhandConfirmed = showhandConfirmations?.optInt("confirmed", 0) ?: 0,
        showhandRequired = showhandConfirmations?.optInt("required", 0) ?: 0,
        dealer = dealer?.optString("displayName", "").orEmpty(),
        dealerSource = dealer?.optString("source", "").orEmpty(),
        dealerAvatarUrl = dealer?.optString("avatarUrl", "").orEmpty(),
        dealerTotal = parseDisplayTotal(dealer),
        dealerCardCount = parseCardCount(dealer),
        dealerCards = parsePortalCards(dealer),
        hand = parseHand(self),
        handStatus = self.optString("handTypeLabel", self.optString("status", self.optString("handType", ""))),
        selfTotal = parseDisplayTotal(self),
        selfCardCount = parseCardCount(self),
        cards = rawSelfCards,
        selfIsDealer = self.optBoolean("dealer", false),
        selfJoined = self.optBoolean("joined", self.optBoolean("isSelf", false)),
        selfSeen = selfHoleCardViewed,
        selfIsTurn = self.optBoolean("isTurn", false),
        foldConfirm = self.optBoolean("foldConfirm", false),
        currentPlayerName = currentPlayerName,
        actions = actions.map { it.key }.filterNot { it.equals("status", ignoreCase = true) },
        actionMeta = actions.filterNot { it.key.equals("status", ignoreCase = true) },
        revision = game.optString("revision", ""),
        events = parseGameEvents(game.optJSONArray("events")),
        players = players,
        tables = parseTables(game.optJSONArray("tables"), kind, game, limits),
        emotes = parseEmotes(game.optJSONArray("emotes")),
        cloudLines = parseCloudLines(game.optJSONArray("cloudLines")),
        minAmount = limits.optLong("minAnte", limits.optLong("minAmount", 100L)),
        maxAmount = limits.optLong("maxAnte", limits.optLong("maxAmount", 10000L)),
        anteStep = maxOf(limits.optLong("anteStep", 100L), 1L),
        lastResult = game.optJSONObject("lastResult")?.optString("winner", "").orEmpty(),
        history = parseGameHistory(game.optJSONArray("history")),
        actionMessage = resultMessage,
        autoSignup = GameAutoSignupSettings(
            enabled = autoSignup.optBoolean("enabled", false),
            minAmount = autoSignup.optLong("minAmount", limits.optLong("minAnte", limits.optLong("minAmount", 100L))),
            maxAmount = autoSignup.optLong("maxAmount", limits.optLong("maxAnte", limits.optLong("maxAmount", 10000L))),
            remainingRounds = autoSignup.optInt("remainingRounds", 0),
            maxRounds = autoSignup.optInt("maxRounds", 100),
            lastError = autoSignup.optString("lastError", "")
        ),
        autoStart = autoStart
    )
}

/**
 * fallbackRequestKey only matters when root.result exists but carries no requestKey. Without a
 * result object, lastResult is null.
 */
fun parseLucky(root: JSONObject, fallbackRequestKey: String = ""): LuckySnapshot {
    val lucky = root.optJSONObject("lucky") ?: JSONObject()
    val rawPrizes = lucky.optJSONArray("prizes") ?: JSONArray()
    val prizes = buildList {
        for (index in 0 until rawPrizes.length()) {
            // Prize elements that are not objects are skipped; missing prize fields get the
            // default icon and label.
            val item = rawPrizes.optJSONObject(index) ?: continue
            add(
                LuckyPrize(
                    key = item.optString("key", ""),
                    icon = item.optString("icon", "✦"),
                    label = item.optString("label", "奖项"),
                    description = item.optString("description", "")
                )
            )
        }
    }
    // recent goes through the shared game history parser. Entries with spinCount or summary
    // therefore become wheel entries via parseLuckyHistory. Missing values default to 2000 per
    // spin and at most 100 spins.
    return LuckySnapshot(
        freeSpins = lucky.optInt("freeSpins", 0),
        costPerSpin = lucky.optLong("costPerSpin", 2000L),
        maxSpins = lucky.optInt("maxSpins", 100),
        recent = parseGameHistory(lucky.optJSONArray("recent")),
        prizes = prizes,
        lastResult = parseLuckySpinResult(root.optJSONObject("result"), fallbackRequestKey)
    )
}

/**
 * Reads horse.profile, profile.state, competitions and stats, and each one becomes an empty object
 * when absent. An empty response therefore yields the name "尚未认养", level 1, state label "正常" and
 * zero counters.
 */
fun parseHorse(root: JSONObject): HorseSnapshot {
    val horse = root.optJSONObject("horse") ?: JSONObject()
    val profile = horse.optJSONObject("profile") ?: JSONObject()
    val state = profile.optJSONObject("state") ?: JSONObject()
    val competitions = horse.optJSONObject("competitions") ?: JSONObject()
    val stats = horse.optJSONObject("stats") ?: JSONObject()
    // The daily counters prefer the "…Today" key and fall back to the plain count, with limits
    // defaulting to 3 feeds and 4 walks. The player race comes from competitions.match and the
    // official race from competitions.official.
    return HorseSnapshot(
        balance = horse.optLong("balance", 0L),
        horse = HorseProfile(
            name = profile.optString("horse_name", "尚未认养"),
            level = profile.optInt("level", 1),
            wins = profile.optInt("win_count", 0),
            races = profile.optInt("race_count", 0),
            stamina = profile.optInt("stamina", 0),
            mood = profile.optInt("mood", 0),
            satiety = profile.optInt("satiety", 0),
            exp = profile.optLong("exp", 0L),
            isDead = state.optBoolean("isDead", false),
            stateLabel = state.optString("label", "正常"),
            reviveCost = profile.optLong("reviveCost", 0L),
            renameCost = profile.optLong("renameCost", 0L)
        ),
        feeds = parseHorseFeeds(horse.optJSONArray("feeds")),
        feedCountToday = stats.optInt("feedCountToday", stats.optInt("feedCount", 0)),
        feedMax = stats.optInt("feedMax", 3),
        walkCountToday = stats.optInt("walkCountToday", stats.optInt("walkCount", 0)),
        walkMax = stats.optInt("walkMax", 4),
        playerRace = parseRace(competitions.optJSONObject("match")),
        officialRace = parseRace(competitions.optJSONObject("official")),
        recent = parseTextHistory(horse.optJSONArray("history")),
        leaderboard = parseHorseLeaderboard(horse.optJSONArray("leaderboard"))
    )
}

/**
 * A null array gives an empty list. time prefers the createdAt string and falls back to
 * createdAtMs read as a string, so either form ends up as text.
 */
private fun parseLedger(items: JSONArray?): List<LedgerItem> = buildList {
    if (items == null) return@buildList
    for (index in 0 until items.length()) {
        val item = items.optJSONObject(index) ?: continue
        add(
            LedgerItem(
                label = item.optString("label", "银元流水"),
                amount = item.optLong("amount", 0L),
                time = item.optString("createdAt", item.optString("createdAtMs", ""))
            )
        )
    }
}

/**
 * Follows the ledger pattern: direction defaults to "yin" and time prefers updatedAt, then
 * updatedAtMs.
 */
private fun parseExchanges(items: JSONArray?): List<ExchangeItem> = buildList {
    if (items == null) return@buildList
    for (index in 0 until items.length()) {
        val item = items.optJSONObject(index) ?: continue
        add(
            ExchangeItem(
                direction = item.optString("direction", "yin"),
                amount = item.optLong("amount", 0L),
                status = item.optString("status", ""),
                time = item.optString("updatedAt", item.optString("updatedAtMs", ""))
            )
        )
    }
}

/**
 * Returns the server's table list when it has entries. When the list is absent or empty, it
 * returns at most one synthesized table for the current round.
 */
private fun parseTables(items: JSONArray?, kind: GameKind, game: JSONObject, limits: JSONObject): List<GameTable> = buildList {
    if (items == null || items.length() == 0) {
        // Without a table list, the running round is shown as the only table
        if ((kind == GameKind.TENHALF || kind == GameKind.SHOWHAND) && game.optBoolean("active", false) && game.optLong("roundId", 0L) > 0L) {
            val actions = parseStrings(game.optJSONArray("actions"))
            val self = game.optJSONObject("self")
            // joined is true only when self exists and reports joined. When joined is absent,
            // isSelf decides instead.
            val joined = self?.optBoolean("joined", self.optBoolean("isSelf", false)) == true
            // The player count is the length of game.players, and phase reads only "phase", not
            // phaseLabel. For action, an offered "join" beats an existing seat and everything else
            // counts as spectating. The table is marked selected because it is the round on
            // screen.
            add(
                GameTable(
                    roundId = game.optLong("roundId", 0L),
                    phase = game.optString("phase", "报名中"),
                    ante = game.optLong("amount", game.optLong("ante", 0L)),
                    players = game.optJSONArray("players")?.length() ?: 0,
                    maxPlayers = limits.optInt("maxPlayers", 10),
                    pot = game.optLong("pot", 0L),
                    action = when {
                        actions.contains("join") -> "join"
                        joined -> "joined"
                        else -> "spectate"
                    },
                    selected = true
                )
            )
        }
        return@buildList
    }
    // Listed tables take their values as given, and selected defaults to false.
    for (index in 0 until items.length()) {
        val item = items.optJSONObject(index) ?: continue
        add(
            GameTable(
                roundId = item.optLong("roundId", 0L),
                phase = item.optString("phaseLabel", item.optString("phase", "报名中")),
                ante = item.optLong("ante", 0L),
                players = item.optInt("playerCount", 0),
                maxPlayers = item.optInt("maxPlayers", 10),
                pot = item.optLong("pot", 0L),
                action = when {
                    // Flags are checked in the order canJoin, joined, canSpectate. A table that is
                    // both joinable and joined therefore shows "join", and a table with no flag
                    // set gets "select".
                    item.optBoolean("canJoin", false) -> "join"
                    item.optBoolean("joined", false) -> "joined"
                    item.optBoolean("canSpectate", false) -> "spectate"
                    else -> "select"
                },
                selected = item.optBoolean("selected", false)
            )
        )
    }
}

/**
 * Emote elements that are not objects are skipped; missing fields default to the speech icon and
 * "台词".
 */
private fun parseEmotes(items: JSONArray?): List<GameEmote> = buildList {
    if (items == null) return@buildList
    for (index in 0 until items.length()) {
        val item = items.optJSONObject(index) ?: continue
        add(
            GameEmote(
                key = item.optString("key", ""),
                icon = item.optString("icon", "💬"),
                label = item.optString("label", "台词")
            )
        )
    }
}

private fun parseCloudLines(items: JSONArray?): List<CloudLine> = buildList {
    if (items == null) return@buildList
    for (index in 0 until items.length()) {
        val item = items.optJSONObject(index) ?: continue
        val id = item.optString("id", "")
        val line = item.optString("line", "")
        // Entries with a blank id or a blank line are dropped, so every CloudLine carries both.
        // The other fields get defaults such as sender source "telegram".
        if (id.isBlank() || line.isBlank()) continue
        add(
            CloudLine(
                id = id,
                key = item.optString("key", ""),
                icon = item.optString("icon", "💬"),
                label = item.optString("label", "台词"),
                headline = item.optString("headline", ""),
                line = line,
                audioKey = item.optString("audioKey", ""),
                senderName = item.optString("senderName", "社区玩家"),
                senderSource = item.optString("senderSource", "telegram"),
                sentAtMs = item.optLong("sentAtMs", 0L)
            )
        )
    }
}

/**
 * A missing competition yields HorseRace() with that class's own defaults. entrants prefers
 * entrantCount, then the length of the entrants array, then 0. status defaults to "报名中" while
 * active and to "等待开局" otherwise.
 */
private fun parseRace(item: JSONObject?): HorseRace {
    if (item == null) return HorseRace()
    val entrants = item.optJSONArray("entrants")
    return HorseRace(
        active = item.optBoolean("active", false),
        roundId = item.optLong("roundId", 0L),
        amount = item.optLong("amount", 0L),
        entrants = item.optInt("entrantCount", entrants?.length() ?: 0),
        maxEntrants = item.optInt("maxEntrants", 0),
        joined = item.optBoolean("joined", false),
        status = item.optString("status", if (item.optBoolean("active", false)) "报名中" else "等待开局"),
        lastResult = item.optJSONObject("lastResult")?.optString("winner", "").orEmpty()
    )
}

private fun parseTextHistory(items: JSONArray?): List<String> = buildList {
    if (items == null) return@buildList
    for (index in 0 until items.length()) {
        val item = items.optJSONObject(index)
        // An object element is summarized with formatHistoryItem. When that summary is blank, or
        // the element is not an object, the element's string form from items.optString is used
        // instead. Blank labels are skipped.
        val label = item?.let(::formatHistoryItem)?.ifBlank { null } ?: items.optString(index)
        if (label.isNotBlank()) add(label)
    }
}

/**
 * Plain string elements become simple entries with a fixed summary. Object elements go through
 * parseStructuredHistory, which may return null to drop them. Ids use the position in the source
 * array, so "history-2" is always the third element, even when earlier elements were skipped.
 */
private fun parseGameHistory(items: JSONArray?): List<GameHistoryEntry> = buildList {
    if (items == null) return@buildList
    for (index in 0 until items.length()) {
        val item = items.optJSONObject(index)
        if (item == null) {
            val text = items.optString(index).trim()
            if (text.isNotBlank()) {
                add(
                    GameHistoryEntry(
                        id = "history-$index",
                        title = text,
                        summary = "点击查看详情",
                        details = listOf(text)
                    )
                )
            }
            continue
        }
        parseStructuredHistory(item, index)?.let(::add)
    }
}

/**
 * The order of checks decides the formatter. An item with settlement.mode "showdown" and a players
 * array goes to parseShowhandHistory, not to the zhajinhua branch. An item with any other
 * settlement and no winner or players goes to the tenhalf branch.
 */
private fun parseStructuredHistory(item: JSONObject, index: Int): GameHistoryEntry? {
    val settlementMode = item.optJSONObject("settlement")?.optString("mode", "").orEmpty()
    if (settlementMode == "showdown") return parseShowhandHistory(item, index)
    if (item.has("winner") || item.has("players")) return parseZhajinhuaHistory(item, index)
    if (item.optJSONObject("settlement") != null) return parseTenhalfHistory(item, index)
    if (item.has("spinCount") || item.has("summary")) return parseLuckyHistory(item, index)
    // Objects matching none of the shapes fall back to formatHistoryItem. A blank result drops the
    // entry.
    val text = formatHistoryItem(item)
    if (text.isBlank()) return null
    return GameHistoryEntry(
        id = "history-$index",
        title = text,
        summary = "点击查看详情",
        details = listOf(text)
    )
}

private fun parseZhajinhuaHistory(item: JSONObject, index: Int): GameHistoryEntry {
    val roundId = item.optLong("roundId", 0L)
    val winner = item.optString("winner", "本局结算").ifBlank { "本局结算" }
    val pot = item.optLong("pot", 0L)
    val selfDelta = item.optLong("selfDelta", 0L)
    val players = item.optJSONArray("players")
    // selfJoined is true when any player object has isSelf set. The lambda's index shadows the
    // function's index parameter only inside this check.
    val selfJoined = players?.let { array ->
        (0 until array.length()).any { index ->
            array.optJSONObject(index)?.optBoolean("isSelf", false) == true
        }
    } == true
    val details = buildList {
        add("🏆 赢家：$winner")
        add("奖池：${formatHistoryNumber(pot)} 银元")
        add("赢家返还：${formatHistoryNumber(item.optLong("winnerReturn", 0L))} 银元")
        add("抽水：${formatHistoryNumber(item.optLong("rake", 0L))} 银元")
        // A non-participant sees "未参与本局" instead of a delta, even when selfDelta is present.
        add(if (selfJoined) "我的结算：${signedHistoryAmount(selfDelta)} 银元" else "我的结算：未参与本局")
        if (players != null && players.length() > 0) {
            add("玩家明细")
            for (playerIndex in 0 until players.length()) {
                val player = players.optJSONObject(playerIndex) ?: continue
                val name = player.optString("displayName", "社区玩家").ifBlank { "社区玩家" }
                val result = player.optString("result", "已结算").ifBlank { "已结算" }
                val hand = player.optString("handType", "").trim()
                val handSuffix = if (hand.isBlank()) "" else " · $hand"
                // An explicit isWinner takes precedence. Without it, a result text containing "获胜"
                // marks the winner.
                val winnerMark = if (player.optBoolean("isWinner", result.contains("获胜"))) "🏆 " else ""
                val sourceIcon = historySourceIcon(player.optString("source", ""))
                add("$winnerMark$sourceIcon$name · $result$handSuffix · ${signedHistoryAmount(player.optLong("delta", 0L))} 银元")
            }
        }
    }
    // The id uses roundId when it is positive and the list position otherwise. The title always
    // shows roundId, so a round without an id is titled "#0".
    return GameHistoryEntry(
        id = if (roundId > 0) "zhajinhua-$roundId" else "zhajinhua-$index",
        title = "炸金花 #$roundId · 🏆 $winner",
        summary = "奖池 ${formatHistoryNumber(pot)} · ${if (selfJoined) "我的结算 ${signedHistoryAmount(selfDelta)}" else "观战结算"}",
        details = details,
        participated = selfJoined
    )
}

private fun parseTenhalfHistory(item: JSONObject, index: Int): GameHistoryEntry {
    val roundId = item.optLong("roundId", 0L)
    val amount = item.optLong("amount", 0L)
    val settlement = item.optJSONObject("settlement") ?: JSONObject()
    // The dealer name is item.dealer, then settlement.dealerDisplayName, then "庄家", and a blank
    // value also becomes "庄家".
    val dealer = item.optString("dealer", settlement.optString("dealerDisplayName", "庄家")).ifBlank { "庄家" }
    val dealerHand = settlement.optString("dealerHandLabel", "").ifBlank { "未揭晓" }
    val selfSettlement = settlement.optJSONObject("self")
    // Without a self settlement the result reads "未参与". Otherwise it is the signed delta, so a
    // delta of -300 gives "−300".
    val selfResult = if (selfSettlement == null) "未参与" else signedHistoryAmount(selfSettlement.optLong("delta", 0L))
    val details = buildList {
        add("庄家：$dealer")
        add("庄家点数：$dealerHand")
        add("本局上限：${formatHistoryNumber(amount)} 银元")
        add("庄家结算：${signedHistoryAmount(settlement.optLong("dealerDelta", 0L))} 银元")
        add("抽水：${formatHistoryNumber(settlement.optLong("rakeTotal", 0L))} 银元")
        if (selfSettlement != null) {
            val text = selfSettlement.optString("text", "").trim()
            // A blank settlement text is shown as "已结算" ahead of the signed delta.
            add("我的结算：${text.ifBlank { "已结算" }} · ${signedHistoryAmount(selfSettlement.optLong("delta", 0L))} 银元")
        } else {
            add("我的结算：未参与本局")
        }
        val results = settlement.optJSONArray("results")
        if (results != null && results.length() > 0) {
            add("玩家明细")
            for (playerIndex in 0 until results.length()) {
                val player = results.optJSONObject(playerIndex) ?: continue
                val name = player.optString("displayName", "玩家").ifBlank { "玩家" }
                val handLabel = player.optString("handLabel", "").trim()
                val resultText = player.optString("resultText", "已结算").trim()
                val handSuffix = if (handLabel.isBlank()) "" else " · $handLabel"
                val sourceIcon = historySourceIcon(player.optString("source", ""))
                add("$sourceIcon$name$handSuffix · $resultText · ${signedHistoryAmount(player.optLong("delta", 0L))} 银元")
            }
        }
    }
    // participated mirrors whether settlement.self exists, not whether the delta is non-zero.
    return GameHistoryEntry(
        id = if (roundId > 0) "tenhalf-$roundId" else "tenhalf-$index",
        title = "十点半 #$roundId · 庄家 $dealer",
        summary = "庄家 $dealerHand · 我的结算 $selfResult",
        details = details,
        participated = selfSettlement != null
    )
}

private fun parseLuckyHistory(item: JSONObject, index: Int): GameHistoryEntry {
    // requestKey is trimmed. When it is blank, the id falls back to "lucky-" plus createdAtMs if
    // that is positive, or else the list index.
    val requestKey = item.optString("requestKey", "").trim()
    val spinCount = item.optInt("spinCount", 0)
    val freeSpinCount = item.optInt("freeSpinCount", 0)
    val silverGain = item.optLong("silverGain", 0L)
    val costAmount = item.optLong("costAmount", 0L)
    val details = buildList {
        // For example, spinCount 10 and freeSpinCount 2 give "抽奖次数：10 抽 · 免费 2 抽". Without free
        // spins the suffix is left off.
        add("抽奖次数：$spinCount 抽${if (freeSpinCount > 0) " · 免费 $freeSpinCount 抽" else ""}")
        add("消耗：${formatHistoryNumber(costAmount)} 银元")
        add("获得：${formatHistoryNumber(silverGain)} 银元")
        val rewards = item.optJSONArray("summary")
        if (rewards != null && rewards.length() > 0) {
            add("奖励明细")
            for (rewardIndex in 0 until rewards.length()) {
                val reward = rewards.optJSONObject(rewardIndex) ?: continue
                val icon = reward.optString("icon", "✦")
                val label = reward.optString("label", "奖励").ifBlank { "奖励" }
                val count = reward.optInt("count", 0)
                val detail = reward.optString("detail", "").trim()
                // A count of 0 or less leaves off the "×n" suffix.
                val countSuffix = if (count > 0) " ×$count" else ""
                add("$icon $label$countSuffix${if (detail.isBlank()) "" else " · $detail"}")
            }
        }
        // The per-spin results come from animation.stops, and only object entries are listed.
        val stops = item.optJSONObject("animation")?.optJSONArray("stops")
        if (stops != null && stops.length() > 0) {
            add("逐抽结果")
            for (stopIndex in 0 until stops.length()) {
                val stop = stops.optJSONObject(stopIndex) ?: continue
                add("${stop.optString("icon", "✦")} ${stop.optString("label", "奖励")}")
            }
        }
        // Only the three summary lines were added
        if (size == 3) add("暂无额外奖励明细")
    }
    // A gain of zero or more gets an explicit plus sign, so 0 shows as "+0". A negative gain uses
    // signedHistoryAmount's minus form.
    val gainText = if (silverGain >= 0L) "+${formatHistoryNumber(silverGain)}" else signedHistoryAmount(silverGain)
    val id = requestKey.ifBlank {
        val createdAtMs = item.optLong("createdAtMs", 0L)
        "lucky-${if (createdAtMs > 0L) createdAtMs else index}"
    }
    return GameHistoryEntry(
        id = id,
        title = "幸运转盘 · $spinCount 抽",
        summary = "获得 $gainText 银元 · 消耗 ${formatHistoryNumber(costAmount)}",
        details = details
    )
}

/**
 * Matching ignores case under Locale.ROOT, so "APP" and "App" map alike. The icon carries a
 * trailing space so it can sit directly before a name. An unknown source adds nothing.
 */
private fun historySourceIcon(source: String): String = when (source.lowercase(Locale.ROOT)) {
    "app" -> "📱 "
    "web" -> "🌐 "
    else -> ""
}

/**
 * No result object means there is no last spin. animationMode defaults to "none" when animation or
 * its mode is missing. featured is null without an animation.featured object.
 */
private fun parseLuckySpinResult(result: JSONObject?, fallbackRequestKey: String): LuckySpinResult? {
    if (result == null) return null
    val animation = result.optJSONObject("animation")
    return LuckySpinResult(
        requestKey = result.optString("requestKey", fallbackRequestKey),
        spinCount = result.optInt("spinCount", 0),
        freeSpinCount = result.optInt("freeSpinCount", 0),
        costAmount = result.optLong("costAmount", 0L),
        silverGain = result.optLong("silverGain", 0L),
        animationMode = animation?.optString("mode", "none") ?: "none",
        stops = parseLuckyStops(animation?.optJSONArray("stops")),
        featured = parseLuckyStop(animation?.optJSONObject("featured"))
    )
}

/**
 * parseLuckyStop returns null for non-object elements, so those elements are skipped.
 */
private fun parseLuckyStops(items: JSONArray?): List<LuckyStop> = buildList {
    if (items == null) return@buildList
    for (index in 0 until items.length()) {
        parseLuckyStop(items.optJSONObject(index))?.let(::add)
    }
}

private fun parseLuckyStop(item: JSONObject?): LuckyStop? {
    if (item == null) return null
    return LuckyStop(
        key = item.optString("key", ""),
        icon = item.optString("icon", "✦"),
        label = item.optString("label", "奖励"),
        rare = item.optBoolean("rare", false)
    )
}

/**
 * Produces a one-line summary. It checks, in order, an explicit label, a settlement, a winner or
 * players key, spinCount, and a bare positive round id. An entry with none of these gives "",
 * which callers treat as nothing to show. For example, {"roundId": 42} alone yields "#42 · 已结算".
 */
private fun formatHistoryItem(item: JSONObject): String {
    val label = item.optString("label", "").trim()
    if (label.isNotBlank()) return label
    val roundId = item.optLong("roundId", 0L)
    val roundPrefix = if (roundId > 0L) "#$roundId · " else ""
    val settlement = item.optJSONObject("settlement")
    if (settlement != null) {
        val dealer = item.optString("dealer", "庄家").ifBlank { "庄家" }
        // A missing or blank dealer hand label is shown as "—".
        val dealerHand = settlement.optString("dealerHandLabel", "—").ifBlank { "—" }
        val selfSettlement = settlement.optJSONObject("self")
        val selfText = if (selfSettlement == null) "未参与" else "本局 ${signedHistoryAmount(selfSettlement.optLong("delta", 0L))}"
        return "${roundPrefix}庄家 $dealer · $dealerHand · $selfText"
    }
    if (item.has("winner") || item.has("players")) {
        val winner = item.optString("winner", "本局结算").ifBlank { "本局结算" }
        return "$roundPrefix$winner 获胜 · 奖池 ${formatHistoryNumber(item.optLong("pot", 0L))} · 本局 ${signedHistoryAmount(item.optLong("selfDelta", 0L))}"
    }
    if (item.has("spinCount")) {
        return "${item.optInt("spinCount", 0)} 抽 · 获得 ${formatHistoryNumber(item.optLong("silverGain", 0L))} 银元 · 消耗 ${formatHistoryNumber(item.optLong("costAmount", 0L))}"
    }
    if (roundId > 0L) return "${roundPrefix}已结算"
    return ""
}

/**
 * Uses the default locale's grouping separator, so 1234567 becomes "1,234,567" in an English
 * locale.
 */
private fun formatHistoryNumber(value: Long): String = String.format("%,d", value)

/**
 * Negative values get a "−" sign before the formatted magnitude, so -2500 becomes "−2,500" and
 * 2500 becomes "+2,500".
 */
private fun signedHistoryAmount(value: Long): String =
    if (value >= 0L) "+${formatHistoryNumber(value)}" else "−${formatHistoryNumber(-value)}"
