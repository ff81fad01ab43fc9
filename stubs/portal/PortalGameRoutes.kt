/*
 * Portal stand-in (see PortalStub.kt): the table games' paths. A plain stand-in, not the games' rules: it keeps
 * tables, seats, rounds and balances in memory and answers each path from that state and from what the app sent,
 * with the fields and names that the app's parsers read (model/PortalParsers.kt, PortalGameParsers.kt).
 *
 * Zhajinhua, showhand, tenhalf: "start" opens a table and seats the starter with the ante (in tenhalf the starter
 * deals and players stake up to the table's amount); "join" seats a player. Signup ends when the table is full or
 * its countdown (deadlineAtMs, on the server's clock) has run out; a table with no second player then gets the
 * stand-in's own house player, who calls, checks or stands on its turn, so that one user can play a hand. Cards
 * come from a shuffled deck and the turn goes round the seats. A hand is settled by a plain score (the sum of the
 * card ranks; in tenhalf points, over 10.5 busts), not by the games' ranking (a zhajinhua hand's label names its
 * type, 对子, 顺子 ..., for the app to show and speak): the pot goes to the winner, and the
 * round goes into the history with each seat's delta. Auto-signup seats its user at new tables in its range,
 * auto-start opens its user's next table. Zhajinhua emotes become the table's cloud lines.
 */
package stubs.portal

import java.util.Random
import org.json.JSONArray
import org.json.JSONObject

private val TABLE_GAMES = listOf("zhajinhua", "showhand", "tenhalf")
internal val NAMES = mapOf("zhajinhua" to "炸金花", "showhand" to "梭哈", "tenhalf" to "十点半", "lucky" to "幸运转盘")
private val SUITS = listOf("spade", "heart", "diamond", "club")
private val SUITS_SYMBOLS = listOf("♠", "♥", "♦", "♣")
private val RANKS = listOf("A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K")
private val LABELS = mapOf(
    "start" to "开局", "deal" to "发牌", "settle" to "结算", "join" to "下注报名", "call" to "跟注", "raise" to "加注", "fold" to "弃牌", "open" to "发起比牌", "peek" to "看牌",
    "check" to "过牌", "bet" to "下注", "showhand" to "梭哈", "view_hand" to "查看暗牌", "hit" to "要牌", "stand" to "停牌",
)
private val EMOTES = listOf(
    Triple("taunt", "😏", "嘲讽") to listOf("就这？", "牌不行就弃了吧", "我看你是在虚张声势"),
    Triple("proud", "😎", "得意") to listOf("这把稳了", "今天手气不错", "赢麻了"),
    Triple("hurry", "⏰", "催促") to listOf("快点吧，等得花儿都谢了", "该你了", "别想了，跟不跟？"),
    Triple("doubt", "🤔", "怀疑") to listOf("你真有大牌？", "我不信", "有点可疑"),
    Triple("fear", "😱", "害怕") to listOf("别吓我", "这把有点慌", "手在抖"),
    Triple("mercy", "🙏", "求饶") to listOf("手下留情", "给条活路吧", "大佬轻点"),
)
private const val SIGNUP_MS = 20_000L
private const val MAX_SEATS = 6
private const val STREETS = 4

private fun cardJson(card: Int) = JSONObject().put("id", "c$card").put("rank", RANKS[card % 13]).put("suit", SUITS[card / 13])
    .put("value", points(listOf(card))).put("faceUp", true)
private fun cardsJson(cards: List<Int>) = JSONArray(cards.map(::cardJson))
/**
 * Ace counts 14 and J, Q, K count 11 to 13, and the sum alone picks the winner in this stub,
 * unlike the card games, where the hand's type ranks first: here 2-2-2, a 豹子, scores 2+2+2 = 6 and
 * loses to a K-Q-9 散牌 scoring 13+12+9 = 34.
 */
private fun score(cards: List<Int>) = cards.sumOf { if (it % 13 == 0) 14 else it % 13 + 1 }
/** A zhajinhua hand's type by its name only (for the label the app shows and speaks); the score still settles. */
private fun zhajinhuaType(cards: List<Int>): String {
    val ranks = cards.map { if (it % 13 == 0) 13 else it % 13 }.sorted()
    val straight = ranks.zipWithNext().all { (a, b) -> b == a + 1 } || ranks == listOf(1, 2, 13)
    val flush = cards.map { it / 13 }.toSet().size == 1
    return when {
        ranks.toSet().size == 1 -> "豹子"
        flush && straight -> "同花顺"
        flush -> "同花"
        straight -> "顺子"
        ranks.toSet().size == 2 -> "对子"
        else -> "散牌"
    }
}
private fun points(cards: List<Int>) = cards.sumOf { if (it % 13 >= 10) 0.5 else it % 13 + 1.0 }
private fun pointsText(cards: List<Int>) = points(cards).let { if (it % 1.0 == 0.0) it.toLong().toString() else it.toString() }

private class Seat(val user: PortalUser, val amount: Long) {
    val cards = mutableListOf<Int>()
    var bet = amount; var streetBet = 0L
    var status = "waiting"; var folded = false; var stopped = false; var bust = false; var seen = false
    var acted = false; var confirmed = false
    /** What the seat did last, in the words the table shows ("+300 跟注", "停牌" ...), as the app reads lastAction. */
    var lastAction = "报名"
    val alive get() = !folded && !bust
}

private class GameTable(val kind: String, val roundId: Long, val ante: Long, val dealer: Seat?, var deadline: Long, random: Random) {
    val seats = mutableListOf<Seat>()
    val deck = (0 until 52).shuffled(random).toMutableList()
    val events = JSONArray()
    val cloudLines = JSONArray()
    var phase = "signup"; var turn = 0; var pot = 0L; var currentBet = 0L; var street = 0; var laps = 1; var raises = 0
    var revision = 0
    var showhandBy: Seat? = null
    val current: Seat? get() = if (phase == "dealer_draw") dealer else seats.getOrNull(turn).takeIf { phase == "playing" }
}

private class Settled(val table: GameTable, val winner: String, val deltas: Map<Seat, Long>, val at: Long)

fun PortalStub.gameRoutes() {
    val tables = mutableListOf<GameTable>()
    val history = HashMap<String, MutableList<Settled>>()
    val settings = HashMap<String, JSONObject>()
    val random = Random()
    val house = PortalUser(0, "系统玩家", 0, 100_000_000, null)

    fun GameTable.event(type: String, actor: Seat?, amount: Long = 0) {
        revision++
        events.put(JSONObject().put("id", "$roundId-${events.length() + 1}").put("type", type).put("label", LABELS[type] ?: type)
            .put("actorName", actor?.user?.displayName.orEmpty()).put("amount", amount).put("total", pot))
    }

    fun GameTable.pay(seat: Seat, amount: Long) {
        if (amount <= 0) return
        if (seat.user.balance < amount) throw PortalError(409, "银元余额不足", "insufficient_balance")
        seat.user.addLedger("${NAMES[kind]} 下注", -amount, "game").put("roundId", roundId)
        seat.bet += amount
        seat.streetBet += amount
        pot += amount
    }

    fun GameTable.seat(user: PortalUser, amount: Long): Seat {
        if (seats.any { it.user === user } || dealer?.user === user) throw PortalError(409, "已在牌桌中", "already_joined")
        if (phase != "signup") throw PortalError(409, "牌局已开始，无法报名", "round_started")
        if (seats.size >= MAX_SEATS) throw PortalError(409, "牌桌已满", "table_full")
        if (user.balance < amount) throw PortalError(409, "银元余额不足", "insufficient_balance")
        user.addLedger("${NAMES[kind]} 下注", -amount, "game").put("roundId", roundId)
        pot += amount
        return Seat(user, amount).also { seats += it; event("join", it, amount) }
    }

    fun GameTable.draw(seat: Seat) { seat.cards += deck.removeAt(0) }

    fun settle(table: GameTable) {
        val deltas = LinkedHashMap<Seat, Long>()
        val winner: String
        if (table.kind == "tenhalf") {
            val dealer = table.dealer!!
            val dealerPoints = if (dealer.bust) -1.0 else points(dealer.cards)
            var dealerDelta = 0L
            for (seat in table.seats) {
                val won = seat.alive && points(seat.cards) > dealerPoints
                seat.status = if (won) "win" else if (seat.folded) "fold" else if (seat.bust) "bust" else "lose"
                if (won) seat.user.addLedger("${NAMES[table.kind]} 赢得", seat.bet * 2, "game").put("roundId", table.roundId)
                deltas[seat] = if (won) seat.bet else -seat.bet
                dealerDelta -= deltas.getValue(seat)
            }
            dealer.user.addLedger("${NAMES[table.kind]} 坐庄", dealerDelta, "game").put("roundId", table.roundId)
            deltas[dealer] = dealerDelta
            winner = if (dealerDelta >= 0) dealer.user.displayName else table.seats.filter { it.status == "win" }.joinToString("、") { it.user.displayName }
        } else {
            if (table.kind == "showhand") table.seats.filter { it.alive }.forEach { seat -> while (seat.cards.size < STREETS + 1) table.draw(seat) }
            val best = table.seats.filter { it.alive }.maxByOrNull { score(it.cards) }!!
            best.user.addLedger("${NAMES[table.kind]} 赢得", table.pot, "game").put("roundId", table.roundId)
            table.seats.forEach { seat ->
                seat.status = if (seat === best) "win" else if (seat.folded) "fold" else "lose"
                deltas[seat] = if (seat === best) table.pot - seat.bet else -seat.bet
            }
            winner = best.user.displayName
        }
        table.phase = "settled"
        table.event("settle", null)
        history.getOrPut(table.kind) { mutableListOf() }.add(0, Settled(table, winner, deltas, now()))
        tables -= table
    }

    fun GameTable.deal() {
        if (seats.isEmpty() || kind != "tenhalf" && seats.size < 2) seat(house, ante)
        phase = "playing"
        currentBet = if (kind == "zhajinhua") ante else 0
        street = 1
        repeat(if (kind == "zhajinhua") 3 else if (kind == "showhand") 2 else 1) { seats.forEach { draw(it) } }
        dealer?.let { draw(it) }
        seats.forEach { it.status = "playing"; it.lastAction = "等待操作"; it.streetBet = 0 }
        event("deal", null)
    }

    /** The turn moves to the next seat that still plays; false when no seat is left. */
    fun GameTable.nextTurn(): Boolean {
        for (step in 1..seats.size) {
            val index = (turn + step) % seats.size
            if (index == 0) laps++
            val seat = seats[index]
            if (seat.alive && !(kind == "tenhalf" && seat.stopped)) { turn = index; return true }
        }
        return false
    }

    fun GameTable.act(seat: Seat, action: String) {
        if (action == "peek" || action == "view_hand") {
            if (seats.none { it === seat } || phase != "playing") throw PortalError(409, "现在不能看牌", "action_not_allowed")
            seat.seen = true
            event(action, seat)
            return
        }
        if (current !== seat) throw PortalError(409, "还没轮到你", "not_your_turn")
        if (seat === dealer && action != "hit" && action != "stand") throw PortalError(409, "庄家只能要牌或停牌", "action_not_allowed")
        val before = seat.bet
        seat.acted = true
        // In this stub a zhajinhua call or raise costs the same whether or not the seat has
        // peeked, and "open" settles the whole table by score at once. In zhajinhua as commonly
        // played, a player who has looked pays double, and a comparison pits the opener against
        // one opponent, whose loser folds.
        when (kind to action) {
            "zhajinhua" to "call" -> pay(seat, currentBet)
            "zhajinhua" to "raise" -> { currentBet += ante; raises++; pay(seat, currentBet) }
            "zhajinhua" to "open" -> { event(action, seat); return settle(this) }
            "showhand" to "check" -> if (seat.streetBet < currentBet) throw PortalError(409, "需要跟注", "action_not_allowed")
            "showhand" to "call" -> { pay(seat, currentBet - seat.streetBet); if (showhandBy != null) seat.confirmed = true }
            "showhand" to "bet", "showhand" to "raise" -> {
                currentBet += ante; raises++; pay(seat, currentBet - seat.streetBet)
                seats.filter { it !== seat }.forEach { it.acted = false }
            }
            "showhand" to "showhand" -> {
                currentBet += pot; pay(seat, currentBet - seat.streetBet); showhandBy = seat; seat.confirmed = true
                seats.filter { it !== seat }.forEach { it.acted = false }
            }
            "tenhalf" to "hit" -> { draw(seat); if (points(seat.cards) > 10.5) { seat.bust = true; seat.stopped = true } }
            "tenhalf" to "stand" -> seat.stopped = true
            "zhajinhua" to "fold", "showhand" to "fold", "tenhalf" to "fold" -> seat.folded = true
            else -> throw PortalError(400, "未知操作：$action", "unknown_action")
        }
        seat.status = if (seat.bust) "bust" else if (seat.folded) "fold" else if (seat.stopped) "stand" else action
        seat.lastAction = if (seat.bust) "爆牌" else if (seat.bet > before) "+${seat.bet - before} ${LABELS[action]}" else LABELS[action] ?: action
        event(action, seat, seat.bet - before)
        if (seat === dealer) { if (seat.stopped) settle(this); return }
        val alive = seats.filter { it.alive }
        if (kind != "tenhalf" && alive.size == 1) return settle(this)
        if (kind == "showhand" && alive.all { it.acted && (it.streetBet == currentBet || it.confirmed) }) {
            if (showhandBy != null || street == STREETS) return settle(this)
            street++
            currentBet = 0
            alive.forEach { draw(it); it.streetBet = 0; it.acted = false }
        }
        if (!nextTurn()) {
            // Every player has stood, bust or folded: the dealer draws.
            phase = "dealer_draw"
            if (alive.isEmpty()) { dealer!!.stopped = true; settle(this) }
        }
    }

    fun GameTable.houseMoves() {
        while (phase == "playing" && current?.user === house) {
            val seat = current!!
            act(seat, when (kind) {
                "tenhalf" -> "stand"
                "showhand" -> if (seat.streetBet < currentBet) "call" else "check"
                else -> "call"
            })
        }
    }

    fun autoSignup(table: GameTable, starter: PortalUser) {
        for (user in users.values) {
            val auto = settings["${user.uid}/${table.kind}/autoSignup"] ?: continue
            if (user === starter || !auto.optBoolean("enabled") || auto.optInt("remainingRounds") <= 0) continue
            if (table.ante !in auto.optLong("minAmount")..auto.optLong("maxAmount")) continue
            try {
                table.seat(user, table.ante)
                auto.put("remainingRounds", auto.optInt("remainingRounds") - 1).put("lastError", "")
                if (auto.optInt("remainingRounds") == 0) auto.put("enabled", false)
            } catch (error: PortalError) {
                auto.put("lastError", error.message)
            }
        }
    }

    fun open(kind: String, user: PortalUser, ante: Long): GameTable {
        if (ante < 100 || ante > 10_000) throw PortalError(400, "金额需在 100 到 10000 之间", "invalid_ante")
        if (kind == "tenhalf" && tables.any { it.kind == kind }) throw PortalError(409, "本局尚未结束", "round_running")
        val roundId = maxOf(tables.maxOfOrNull { it.roundId } ?: 0, history.values.flatten().maxOfOrNull { it.table.roundId } ?: 0) + 1
        val dealer = if (kind == "tenhalf") Seat(user, 0) else null
        if (dealer != null && user.balance < ante) throw PortalError(409, "银元余额不足，无法坐庄", "insufficient_balance")
        val table = GameTable(kind, roundId, ante, dealer, now() + SIGNUP_MS, random)
        if (dealer == null) table.seat(user, ante) else table.event("start", dealer)
        tables += table
        autoSignup(table, user)
        return table
    }

    fun autoStart(kind: String) {
        for (user in users.values) {
            val auto = settings["${user.uid}/$kind/autoStart"] ?: continue
            if (!auto.optBoolean("enabled") || auto.optInt("remainingRounds") <= 0) continue
            if (tables.any { table -> table.kind == kind && (table.dealer?.user === user || table.seats.any { it.user === user }) }) continue
            try {
                auto.put("runningRoundId", open(kind, user, auto.optLong("amount")).roundId).put("lastError", "")
                auto.put("remainingRounds", auto.optInt("remainingRounds") - 1)
                if (auto.optInt("remainingRounds") == 0) auto.put("enabled", false)
            } catch (error: PortalError) {
                auto.put("lastError", error.message)
            }
        }
    }

    /** Runs what the clock and the house player have due: closing signups, the house's turns, auto-start. */
    fun tick(kind: String) {
        for (table in tables.filter { it.kind == kind }) {
            if (table.phase == "signup" && (now() >= table.deadline || table.seats.size >= MAX_SEATS)) table.deal()
            table.houseMoves()
        }
        autoStart(kind)
    }

    fun Settled.json(viewer: PortalUser): JSONObject {
        val mine = deltas.entries.firstOrNull { it.key.user === viewer }
        val json = JSONObject().put("roundId", table.roundId).put("createdAtMs", at)
        fun Seat.result() = when (status) { "win" -> "获胜"; "fold" -> "弃牌"; "bust" -> "爆牌"; else -> "落败" }
        when (table.kind) {
            "tenhalf" -> {
                val dealer = table.dealer!!
                val settlement = JSONObject().put("dealerDisplayName", dealer.user.displayName).put("dealerHandLabel", "${pointsText(dealer.cards)} 点")
                    .put("dealerDelta", deltas[dealer]).put("rakeTotal", 0)
                    .put("results", JSONArray(table.seats.map { seat ->
                        JSONObject().put("displayName", seat.user.displayName).put("handLabel", "${pointsText(seat.cards)} 点")
                            .put("resultText", seat.result()).put("source", "app").put("delta", deltas[seat])
                    }))
                if (mine != null) settlement.put("self", JSONObject().put("delta", mine.value).put("text", if (mine.key === dealer) "坐庄" else mine.key.result()))
                json.put("amount", table.ante).put("dealer", dealer.user.displayName).put("settlement", settlement)
            }
            else -> {
                val players = JSONArray(table.seats.map { seat ->
                    JSONObject().put("displayName", seat.user.displayName).put("result", seat.result()).put("handType", "点数 ${score(seat.cards)}")
                        .put("isWinner", seat.status == "win").put("source", "app").put("delta", deltas[seat]).put("contribution", seat.bet)
                        .put("isSelf", seat.user === viewer).put("cardViews", cardsJson(seat.cards))
                })
                json.put("winner", winner).put("pot", table.pot).put("rake", 0).put("selfDelta", mine?.value ?: 0)
                if (table.kind == "showhand") {
                    json.put("settlement", JSONObject().put("mode", "showdown").put("grossPot", table.pot).put("rake", 0).put("players", players))
                } else {
                    json.put("winnerReturn", table.pot).put("players", players)
                }
            }
        }
        return json
    }

    fun PortalRequest.game(kind: String, roundId: Long = query["roundId"]?.toLongOrNull() ?: 0, message: String? = null): JSONObject {
        tick(kind)
        val own = tables.filter { it.kind == kind }
        fun GameTable.mine() = dealer?.user === user || seats.any { it.user === user }
        val table = own.firstOrNull { it.roundId == roundId } ?: own.lastOrNull { it.mine() } ?: own.lastOrNull()
        val seat = table?.seats?.firstOrNull { it.user === user }
        val isDealer = table?.dealer?.user === user
        val myTurn = table?.current?.let { it.user === user } == true
        val actions = mutableListOf<Pair<String, Long>>()
        if (table != null) {
            if (table.phase == "signup" && !table.mine() && table.seats.size < MAX_SEATS) actions += "join" to table.ante
            if (table.phase == "playing" && seat != null && seat.alive && !seat.seen && kind != "tenhalf") {
                actions += (if (kind == "zhajinhua") "peek" else "view_hand") to 0L
            }
            if (myTurn) when (kind) {
                "zhajinhua" -> actions += listOf("call" to table.currentBet, "raise" to table.currentBet + table.ante, "open" to 0L, "fold" to 0L)
                "showhand" -> {
                    val owed = table.currentBet - seat!!.streetBet
                    if (table.showhandBy != null) actions += listOf("call" to owed, "fold" to 0L)
                    else actions += listOfNotNull(
                        if (owed == 0L) "check" to 0L else "call" to owed,
                        if (table.currentBet == 0L) "bet" to table.ante else "raise" to owed + table.ante,
                        "showhand" to owed + table.currentBet + table.pot, "fold" to 0L,
                    )
                }
                else -> actions += if (isDealer) listOf("hit" to 0L, "stand" to 0L) else listOf("hit" to 0L, "stand" to 0L, "fold" to 0L)
            }
        }
        fun Seat.visible() = kind == "tenhalf" || table!!.phase == "settled" || (user === this@game.user && seen)
        fun Seat.shown() = when {
            visible() -> cards
            kind == "showhand" -> cards.drop(1)
            else -> emptyList()
        }
        val players = table?.seats.orEmpty().mapIndexed { index, player ->
            JSONObject().put("displayName", player.user.displayName).put("accountId", player.user.uid).put("source", "app").put("order", index + 1)
                .put("bet", player.bet).put("contribution", player.bet).put("streetBet", player.streetBet)
                .put("total", if (kind == "tenhalf") pointsText(player.cards) else "").put("status", player.status).put("lastAction", player.lastAction)
                .put("isSelf", player.user === user).put("isCurrent", table!!.current === player).put("alive", player.alive)
                .put("handHidden", !player.visible()).put("bust", player.bust).put("folded", player.folded).put("stopped", player.stopped)
                .put("seen", player.seen).put("cardViews", cardsJson(player.shown())).put("cardCount", player.cards.size)
                .put("showhandConfirmed", player.confirmed).put("showhandInitiator", table.showhandBy === player)
        }
        val self = JSONObject().put("joined", seat != null || isDealer).put("dealer", isDealer).put("isTurn", myTurn)
        (if (isDealer) table!!.dealer else seat)?.let { mine ->
            val cards = if (isDealer) mine.cards else mine.shown()
            self.put("seen", mine.seen).put("cardViews", cardsJson(cards)).put("cardCount", mine.cards.size).put("status", mine.status)
            if (kind == "tenhalf") self.put("total", pointsText(mine.cards))
            if (cards.isNotEmpty() && cards.size == mine.cards.size) {
                self.put("hand", cards.joinToString(" ") { SUITS_SYMBOLS[it / 13] + RANKS[it % 13] })
                    .put("handTypeLabel", if (kind == "tenhalf") "${pointsText(cards)} 点" else if (kind == "zhajinhua") "${zhajinhuaType(cards)} · 点数 ${score(cards)}" else "点数 ${score(cards)}")
            }
        }
        val past = history[kind].orEmpty()
        val game = JSONObject().put("active", table != null).put("roundId", table?.roundId ?: 0).put("selectedTableId", table?.roundId ?: 0)
            .put("phase", table?.phase ?: "idle").put("roundNo", table?.laps ?: 0).put("streetNo", table?.street ?: 0).put("streetCount", STREETS)
            .put("deadlineAtMs", if (table != null && table.phase == "signup") table.deadline else 0).put("ante", table?.ante ?: 0).put("pot", table?.pot ?: 0)
            .put("currentBet", table?.currentBet ?: 0).put("streetUnit", table?.ante ?: 0).put("raiseCount", table?.raises ?: 0)
            .put("showhandActive", table?.showhandBy != null).put("showhandTarget", table?.currentBet ?: 0)
            .put("showhandConfirmations", JSONObject().put("confirmed", table?.seats?.count { it.alive && it.confirmed } ?: 0)
                .put("required", table?.seats?.count { it.alive } ?: 0))
            .put("currentPlayerName", table?.current?.user?.displayName.orEmpty()).put("revision", "${table?.roundId ?: 0}-${table?.revision ?: 0}")
            .put("lastResult", JSONObject().put("winner", past.firstOrNull()?.winner.orEmpty()))
            .put("limits", JSONObject().put("minAnte", 100).put("maxAnte", 10_000).put("anteStep", 100).put("maxPlayers", MAX_SEATS))
            .put("self", self).put("players", JSONArray(players))
            .put("actionMeta", JSONArray(actions.map { (key, amount) ->
                JSONObject().put("key", key).put("label", LABELS[key]).put("amount", amount).put("destructive", key == "fold").put("confirm", key == "fold")
            }))
            .put("events", table?.events ?: JSONArray()).put("cloudLines", table?.cloudLines ?: JSONArray())
            .put("tables", JSONArray(own.map { other ->
                JSONObject().put("roundId", other.roundId).put("phase", other.phase).put("ante", other.ante).put("playerCount", other.seats.size)
                    .put("maxPlayers", MAX_SEATS).put("pot", other.pot).put("canJoin", other.phase == "signup" && !other.mine() && other.seats.size < MAX_SEATS)
                    .put("joined", other.mine()).put("canSpectate", !other.mine()).put("selected", other === table)
            }))
            .put("history", JSONArray(past.take(10).map { it.json(user) }))
        if (kind == "zhajinhua") game.put("emotes", JSONArray(EMOTES.map { (emote, _) -> JSONObject().put("key", emote.first).put("icon", emote.second).put("label", emote.third) }))
        table?.dealer?.let { dealer ->
            val shown = isDealer || table.phase == "dealer_draw"
            val json = JSONObject().put("displayName", dealer.user.displayName).put("source", "app").put("cardCount", dealer.cards.size)
                .put("cardViews", cardsJson(if (shown) dealer.cards else emptyList()))
            game.put("dealer", if (shown) json.put("total", pointsText(dealer.cards)) else json)
        }
        settings["${user.uid}/$kind/autoSignup"]?.let { game.put("autoSignup", it) }
        settings["${user.uid}/$kind/autoStart"]?.let { game.put("autoStart", it) }
        return withProfile().put("game", game).apply { if (message != null) put("result", JSONObject().put("message", message)) }
    }

    fun PortalRequest.table(kind: String): GameTable {
        tick(kind)
        val roundId = body.optLong("roundId")
        return tables.firstOrNull { it.kind == kind && (it.roundId == roundId || roundId == 0L && (it.dealer?.user === user || it.seats.any { seat -> seat.user === user })) }
            ?: tables.lastOrNull { it.kind == kind && roundId == 0L }
            ?: throw PortalError(404, "牌桌不存在", "table_not_found")
    }

    for (kind in TABLE_GAMES) {
        route("GET", "/api/portal/$kind") { game(kind) }
        route("POST", "/api/portal/$kind/start") {
            val table = open(kind, user, body.optLong("ante", body.optLong("amount")))
            game(kind, table.roundId, "已开桌 #${table.roundId}")
        }
        route("POST", "/api/portal/$kind/join") {
            val table = table(kind)
            table.seat(user, table.ante)
            game(kind, table.roundId, "报名成功")
        }
        route("POST", "/api/portal/$kind/action") {
            val action = body.optString("action")
            val table = table(kind)
            if (action == "join") {
                val amount = body.optLong("amount", table.ante)
                if (amount < 100 || amount > table.ante) throw PortalError(400, "下注需在 100 到 ${table.ante} 之间", "invalid_amount")
                table.seat(user, amount)
            } else {
                val seat = (if (table.dealer?.user === user) table.dealer else table.seats.firstOrNull { it.user === user })
                    ?: throw PortalError(409, "你不在这张牌桌上", "not_joined")
                table.act(seat, action)
                table.houseMoves()
            }
            game(kind, table.roundId, "${LABELS[action] ?: action}成功")
        }
        route("POST", "/api/portal/$kind/auto-signup") {
            val rounds = body.optInt("rounds").coerceIn(0, 100)
            settings["${user.uid}/$kind/autoSignup"] = JSONObject().put("enabled", body.optBoolean("enabled") && rounds > 0)
                .put("minAmount", body.optLong("minAmount")).put("maxAmount", body.optLong("maxAmount"))
                .put("remainingRounds", rounds).put("maxRounds", 100).put("lastError", "")
            game(kind, message = if (body.optBoolean("enabled")) "自动报名已开启" else "自动报名已关闭")
        }
        route("POST", "/api/portal/$kind/auto-start") {
            val rounds = body.optInt("rounds").coerceIn(0, 100)
            settings["${user.uid}/$kind/autoStart"] = JSONObject().put("enabled", body.optBoolean("enabled") && rounds > 0)
                .put("amount", body.optLong("amount")).put("remainingRounds", rounds).put("maxRounds", 100).put("runningRoundId", 0).put("lastError", "")
            game(kind, message = if (body.optBoolean("enabled")) "自动开局已开启" else "自动开局已关闭")
        }
    }

    route("POST", "/api/portal/zhajinhua/emote") {
        val table = table("zhajinhua")
        val (emote, lines) = EMOTES.firstOrNull { it.first.first == body.optString("key") } ?: throw PortalError(400, "未知表情", "unknown_emote")
        val index = table.cloudLines.length()
        table.cloudLines.put(JSONObject().put("id", "${table.roundId}-cloud-${index + 1}").put("key", emote.first).put("icon", emote.second)
            .put("label", emote.third).put("headline", "${user.displayName}：").put("line", lines[index % lines.size])
            .put("audioKey", "cloud_${emote.first}_${index % lines.size}").put("senderName", user.displayName).put("senderSource", "app").put("sentAtMs", now()))
        table.revision++
        game("zhajinhua", table.roundId)
    }
}
