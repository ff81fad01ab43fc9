/*
 * Portal stand-in (see PortalStub.kt): the lucky wheel, the horse with its player and official races, the
 * leaderboards from the games' ledger, the dice forum (a round is drawn with three dice when its time is up; bets and
 * auto-bet in magic, on the stand-in's own rounds) and the media server's silver drops. Kept in memory, answered
 * from that state and from what the app sent, with the names the app's parsers read (model/PortalParsers.kt,
 * HorseFeedParser.kt, HorseLeaderboard.kt, LeaderboardParsers.kt, data/DiceForumApi.kt); the draws are plain random ones.
 */
package stubs.portal

import java.util.Random
import org.json.JSONArray
import org.json.JSONObject

private class Horse(var name: String) {
    var level = 1; var exp = 0L; var stamina = 100; var mood = 80; var satiety = 80; var dead = false
    var feeds = 0; var walks = 0; var day = ""; var wins = 0; var races = 0
    val log = mutableListOf<String>()
}

private class Race(val roundId: Long, val amount: Long, val maxEntrants: Int, var deadline: Long) {
    val entrants = mutableListOf<Long>()
}

private class DiceRound(val topicId: Long, val deadline: Long) {
    val bets = LinkedHashMap<Long, MutableList<Pair<String, Long>>>()
    var result = ""; var dice = ""; var at = 0L
}

fun PortalStub.miniGameRoutes() {
    val random = Random()
    val spins = HashMap<Long, MutableList<JSONObject>>()
    val prizes = listOf(
        listOf("miss", "🍀", "谢谢参与", 0L), listOf("coin", "🪙", "小奖", 1_000L),
        listOf("bag", "💰", "中奖", 3_000L), listOf("gem", "💎", "大奖", 20_000L),
    )
    fun PortalRequest.lucky(result: JSONObject? = null): JSONObject {
        val lucky = JSONObject().put("freeSpins", user.freeSpins).put("costPerSpin", 2_000).put("maxSpins", 100)
            .put("recent", JSONArray(spins[user.uid].orEmpty().takeLast(10).reversed()))
            .put("prizes", JSONArray(prizes.map { JSONObject().put("key", it[0]).put("icon", it[1]).put("label", it[2]).put("description", "${it[3]} 银元") }))
        return withProfile().put("lucky", lucky).apply { if (result != null) put("result", result) }
    }
    route("GET", "/api/portal/lucky") { lucky() }
    route("POST", "/api/portal/lucky/spin") {
        val count = body.optInt("count", 1)
        if (count !in 1..100) throw PortalError(400, "次数需在 1 到 100 之间", "invalid_count")
        val free = minOf(count, user.freeSpins)
        val cost = (count - free) * 2_000L
        if (user.balance < cost) throw PortalError(409, "银元余额不足", "insufficient_balance")
        user.freeSpins -= free
        if (cost > 0) user.addLedger("幸运转盘", -cost, "game")
        val stops = (1..count).map { prizes[random.nextInt(prizes.size)] }
        val gain = stops.sumOf { it[3] as Long }
        if (gain > 0) user.addLedger("幸运转盘 奖励", gain, "game")
        fun stop(prize: List<Any>) = JSONObject().put("key", prize[0]).put("icon", prize[1]).put("label", prize[2]).put("rare", prize[3] as Long >= 20_000)
        val result = JSONObject().put("requestKey", body.optString("requestKey")).put("spinCount", count).put("freeSpinCount", free)
            .put("costAmount", cost).put("silverGain", gain).put("createdAtMs", now())
            .put("summary", JSONArray(stops.groupBy { it }.map { (prize, hits) ->
                JSONObject().put("icon", prize[1]).put("label", prize[2]).put("count", hits.size).put("detail", "${prize[3] as Long * hits.size} 银元")
            }))
            .put("animation", JSONObject().put("mode", if (count == 1) "single" else "batch").put("stops", JSONArray(stops.map(::stop)))
                .put("featured", stop(stops.maxByOrNull { it[3] as Long }!!)))
        spins.getOrPut(user.uid) { mutableListOf() } += result
        lucky(result)
    }

    val horses = HashMap<Long, Horse>()
    val feeds = listOf(listOf("hay", "干草", 100L, 10, 2, 20), listOf("carrot", "胡萝卜", 300L, 15, 10, 15), listOf("oats", "燕麦", 500L, 25, 5, 30))
    var raceIds = 0L
    var playerRace: Race? = null
    var lastPlayerWinner = ""
    var officialRace = Race(++raceIds, 0, 20, now() + 3_600_000L)
    var lastOfficialWinner = ""

    fun Horse.note(text: String) { log.add(0, text); if (log.size > 20) log.removeAt(log.size - 1) }

    /** Runs a race: the winner is drawn at random, weighted by level; a lone horse races the stand-in's own. */
    fun runRace(race: Race, prize: Long, official: Boolean): String {
        val field = race.entrants.mapNotNull { uid -> horses[uid]?.takeIf { !it.dead }?.let { uid to it } }
        val weights = field.map { it.second.level + 1 }
        var pick = random.nextInt(weights.sum() + if (field.size < 2) 2 else 0)
        val winner = field.indices.firstOrNull { pick -= weights[it]; pick < 0 }?.let { field[it] }
        for ((uid, horse) in field) {
            horse.races++
            horse.stamina = maxOf(0, horse.stamina - 30)
            horse.satiety = maxOf(0, horse.satiety - 20)
            if (horse.satiety == 0) horse.dead = true
            val won = winner?.first == uid
            if (won) { horse.wins++; horse.exp += 50; users[uid]?.addLedger("赛马奖金", prize, "game") }
            horse.note("${if (official) "官方赛" else "赛马"} #${race.roundId}：${if (won) "夺冠，奖金 $prize 银元" else "未夺冠"}${if (horse.dead) "，马匹体力耗尽倒下" else ""}")
        }
        return winner?.second?.name ?: "系统新手马"
    }

    fun tickRaces() {
        playerRace?.takeIf { now() >= it.deadline || it.entrants.size >= it.maxEntrants }?.let { race ->
            lastPlayerWinner = runRace(race, race.amount * race.entrants.size, false)
            playerRace = null
        }
        while (now() >= officialRace.deadline) {
            if (officialRace.entrants.isNotEmpty()) lastOfficialWinner = runRace(officialRace, 1_000, true)
            officialRace = Race(++raceIds, 0, 20, officialRace.deadline + 3_600_000L)
        }
    }

    fun PortalRequest.horse(): JSONObject {
        tickRaces()
        val horse = horses[user.uid]
        if (horse != null && horse.day != today()) { horse.day = today(); horse.feeds = 0; horse.walks = 0 }
        fun Race?.json(last: String) = JSONObject().put("active", this != null).put("roundId", this?.roundId ?: 0).put("amount", this?.amount ?: 0)
            .put("entrantCount", this?.entrants?.size ?: 0).put("maxEntrants", this?.maxEntrants ?: 0).put("joined", this?.entrants?.contains(user.uid) == true)
            .put("status", if (this == null) "等待开局" else "报名中").put("lastResult", JSONObject().put("winner", last))
        val json = JSONObject().put("balance", user.balance)
            .put("feeds", JSONArray(feeds.map { JSONObject().put("key", it[0]).put("label", it[1]).put("amount", it[2]).put("staminaGain", it[3]).put("moodGain", it[4]).put("satietyGain", it[5]) }))
            .put("stats", JSONObject().put("feedCountToday", horse?.feeds ?: 0).put("feedMax", 3).put("walkCountToday", horse?.walks ?: 0).put("walkMax", 4))
            .put("competitions", JSONObject().put("match", playerRace.json(lastPlayerWinner)).put("official", officialRace.json(lastOfficialWinner)))
            .put("history", JSONArray(horse?.log.orEmpty()))
            .put("leaderboard", JSONArray(horses.entries.sortedByDescending { it.value.level * 1_000 + it.value.wins }.map { (uid, it) ->
                JSONObject().put("horse_name", it.name).put("first_name", users[uid]?.displayName).put("level", it.level).put("training_points", it.exp)
                    .put("win_count", it.wins).put("race_count", it.races).put("isDead", it.dead)
            }))
        if (horse != null) json.put("profile", JSONObject().put("horse_name", horse.name).put("level", horse.level).put("win_count", horse.wins)
            .put("race_count", horse.races).put("stamina", horse.stamina).put("mood", horse.mood).put("satiety", horse.satiety).put("exp", horse.exp)
            .put("reviveCost", 1_000).put("renameCost", 500).put("state", JSONObject().put("isDead", horse.dead).put("label", if (horse.dead) "已倒下" else "健康")))
        return JSONObject().put("horse", json)
    }
    fun PortalRequest.pay(amount: Long, label: String) {
        if (user.balance < amount) throw PortalError(409, "银元余额不足", "insufficient_balance")
        user.addLedger(label, -amount, "game")
    }
    route("GET", "/api/portal/horse") { horse() }
    route("POST", "/api/portal/horse/action") {
        val action = body.optString("action")
        val horse = horses[user.uid]
        when {
            action == "adopt" -> if (horse != null) throw PortalError(409, "你已经有一匹马了") else horses[user.uid] = Horse(body.optString("name").ifBlank { "小马" }).also { it.note("领养了 ${it.name}") }
            horse == null -> throw PortalError(409, "请先领养一匹马", "no_horse")
            action == "revive" -> if (!horse.dead) throw PortalError(409, "马匹状态正常") else { pay(1_000, "复活马匹"); horse.dead = false; horse.stamina = 50; horse.satiety = 50; horse.note("复活了 ${horse.name}") }
            horse.dead -> throw PortalError(409, "马匹已倒下，请先复活", "horse_dead")
            action == "feed" -> {
                val feed = feeds.firstOrNull { it[0] == body.optString("feedType") } ?: throw PortalError(400, "未知饲料", "unknown_feed")
                if (horse.feeds >= 3) throw PortalError(409, "今日喂食次数已用完")
                pay(feed[2] as Long, "喂马 ${feed[1]}")
                horse.feeds++
                horse.stamina = minOf(100, horse.stamina + feed[3] as Int); horse.mood = minOf(100, horse.mood + feed[4] as Int); horse.satiety = minOf(100, horse.satiety + feed[5] as Int)
                horse.note("喂食 ${feed[1]}")
            }
            action == "walk" -> {
                if (horse.walks >= 4) throw PortalError(409, "今日遛马次数已用完")
                horse.walks++; horse.mood = minOf(100, horse.mood + 10); horse.exp += 10
                if (horse.exp >= horse.level * 100L) { horse.exp = 0; horse.level++ }
                horse.note("遛马，经验 +10")
            }
            action == "rename" -> {
                val name = body.optString("name").trim().ifBlank { throw PortalError(400, "请输入名字") }
                pay(500, "马匹改名"); horse.note("${horse.name} 改名为 $name"); horse.name = name
            }
            else -> throw PortalError(400, "未知操作：$action")
        }
        horse()
    }
    route("POST", "/api/portal/horse/race/action") {
        tickRaces()
        val horse = horses[user.uid] ?: throw PortalError(409, "请先领养一匹马", "no_horse")
        val action = body.optString("action")
        if (horse.dead && action != "official_leave") throw PortalError(409, "马匹已倒下，请先复活", "horse_dead")
        when (action) {
            "start" -> {
                if (playerRace != null) throw PortalError(409, "已有赛事在报名中", "race_running")
                val amount = body.optLong("amount")
                if (amount < 1) throw PortalError(400, "报名费至少 1 银元", "invalid_amount")
                pay(amount, "赛马报名")
                playerRace = Race(++raceIds, amount, 6, now() + 60_000L).also { it.entrants += user.uid }
            }
            "join" -> {
                val race = playerRace ?: throw PortalError(409, "当前没有可参加的赛事", "no_race")
                if (user.uid in race.entrants) throw PortalError(409, "已报名本场赛事")
                pay(race.amount, "赛马报名")
                race.entrants += user.uid
            }
            "official_join" -> if (user.uid in officialRace.entrants) throw PortalError(409, "已报名官方赛") else officialRace.entrants += user.uid
            "official_leave" -> if (!officialRace.entrants.remove(user.uid)) throw PortalError(409, "未报名官方赛")
            else -> throw PortalError(400, "未知操作：$action")
        }
        horse()
    }

    route("GET", "/api/portal/leaderboards") {
        fun board(kind: String, since: String) = JSONObject().put("period", if (since.isEmpty()) "total" else "today").put("label", if (since.isEmpty()) "总榜" else "今日")
            .let { board ->
                val rows = users.values.mapNotNull { player ->
                    val lines = player.ledger.filter { it.getString("source") == "game" && it.getString("label").startsWith(NAMES.getValue(kind)) && dateOf(it.getLong("createdAtMs")) >= since }
                    if (lines.isEmpty()) return@mapNotNull null
                    val spun = if (kind == "lucky") spins[player.uid].orEmpty().filter { dateOf(it.getLong("createdAtMs")) >= since } else emptyList()
                    JSONObject().put("name", player.displayName).put("netAmount", lines.sumOf { it.getLong("amount") })
                        .put("silverGain", lines.filter { it.getLong("amount") > 0 }.sumOf { it.getLong("amount") })
                        .put("wins", lines.count { it.getString("label").endsWith("赢得") })
                        .put("games", if (kind == "lucky") spun.size else lines.mapNotNull { it.opt("roundId") }.distinct().size)
                        .put("spins", spun.sumOf { it.getInt("spinCount") })
                }.sortedByDescending { it.getLong("netAmount") }
                board.put("totalUsers", rows.size).put("totalRounds", rows.sumOf { it.getInt("games") }).put("rows", JSONArray(rows))
            }
        JSONObject().put("leaderboards", JSONObject().apply {
            for (kind in listOf("zhajinhua", "tenhalf", "lucky")) put(kind, JSONObject().put("today", board(kind, today())).put("total", board(kind, "")))
        })
    }

    val odds = mapOf("大" to 2L, "小" to 2L, "豹子" to 24L, "顺子" to 6L)
    val diceRounds = mutableListOf(DiceRound(1, now() + DICE_ROUND_MS))
    val diceBets = HashMap<String, JSONObject>()
    val autoBets = HashMap<Long, JSONObject>()

    /** Places the bets on the open round in magic; a line the user can't pay fails. */
    fun bet(user: PortalUser, bets: JSONArray): JSONObject {
        val round = diceRounds.last()
        val lines = JSONArray((0 until bets.length()).map { bets.getJSONObject(it) }.map { bet ->
            val kind = bet.optString("kind"); val amount = bet.optLong("amount")
            val line = JSONObject().put("kind", kind).put("amount", amount)
            when {
                kind !in odds -> line.put("status", "FAILED").put("message", "未知下注类型")
                amount <= 0 -> line.put("status", "SKIPPED").put("message", "金额为 0，已跳过")
                (user.magic ?: 0) < amount -> line.put("status", "FAILED").put("message", "魔力不足")
                else -> {
                    user.magic = user.magic!! - amount
                    round.bets.getOrPut(user.uid) { mutableListOf() } += kind to amount
                    line.put("status", "SUCCESS").put("message", "已在第 ${round.topicId} 期下注")
                }
            }
        })
        val count = { status: String -> (0 until lines.length()).count { lines.getJSONObject(it).getString("status") == status } }
        return JSONObject().put("topicId", round.topicId).put("topicTitle", "掷骰子 第 ${round.topicId} 期").put("lines", lines)
            .put("successCount", count("SUCCESS")).put("skippedCount", count("SKIPPED")).put("stopped", false)
            .put("message", "成功 ${count("SUCCESS")} 注")
    }

    fun autoBet(uid: Long, auto: JSONObject) {
        val result = bet(users.getValue(uid), auto.getJSONArray("bets"))
        auto.put("currentTopicId", result.getLong("topicId")).put("updatedAtMs", now())
        if (result.getInt("successCount") == 0) auto.put("status", "ERROR").put("message", "自动下注失败：魔力不足")
    }

    /** Draws every round whose time is up with three dice, pays the winning bets and runs the auto-bets. */
    fun tickDice() {
        while (now() >= diceRounds.last().deadline) {
            val round = diceRounds.last()
            val dice = List(3) { random.nextInt(6) + 1 }.sorted()
            round.result = when {
                dice.distinct().size == 1 -> "豹子"
                dice[1] == dice[0] + 1 && dice[2] == dice[1] + 1 -> "顺子"
                dice.sum() >= 11 -> "大"
                else -> "小"
            }
            round.dice = dice.joinToString(" "); round.at = round.deadline
            for ((uid, bets) in round.bets) {
                val won = bets.filter { it.first == round.result }.sumOf { it.second * odds.getValue(it.first) }
                users[uid]?.let { it.magic = (it.magic ?: 0) + won }
            }
            diceRounds += DiceRound(round.topicId + 1, round.deadline + DICE_ROUND_MS)
            for ((uid, auto) in autoBets) {
                if (auto.getString("status") != "RUNNING") continue
                auto.put("completedRounds", auto.getInt("completedRounds") + 1).put("lastResult", round.result).put("updatedAtMs", now())
                val pauseKinds = auto.optJSONArray("pauseKinds") ?: JSONArray()
                when {
                    auto.getInt("completedRounds") >= auto.getInt("totalRounds") -> auto.put("status", "COMPLETED").put("message", "已完成 ${auto.getInt("totalRounds")} 期")
                    (0 until pauseKinds.length()).any { pauseKinds.getString(it) == round.result } -> auto.put("status", "PAUSED").put("message", "开出${round.result}，已暂停")
                    else -> autoBet(uid, auto)
                }
            }
        }
    }

    fun PortalRequest.diceOverview(): JSONObject {
        tickDice()
        val drawn = diceRounds.dropLast(1).reversed()
        fun DiceRound.myBets() = JSONArray(bets[user.uid].orEmpty().map { JSONObject().put("kind", it.first).put("amount", it.second) })
        val records = drawn.take(10).map { round ->
            val mine = round.bets[user.uid]
            JSONObject().put("topicId", round.topicId).put("title", "掷骰子 第 ${round.topicId} 期").put("result", round.result).put("dice", round.dice)
                .put("at", java.time.Instant.ofEpochMilli(round.at).atZone(PortalStub.SHANGHAI).toLocalTime().withNano(0).toString()).put("myBets", round.myBets())
                .put("profitLoss", mine?.let { bets -> bets.sumOf { if (it.first == round.result) it.second * (odds.getValue(it.first) - 1) else -it.second } } ?: JSONObject.NULL)
        }
        val current = diceRounds.last()
        return JSONObject().put("cookie", JSONObject().put("configured", user.siteCookie != null).put("status", if (user.siteCookie != null) "READY" else "NOT_CONFIGURED"))
            .put("records", JSONArray(records))
            .put("statistics", JSONObject().put("historyCount", drawn.size).put("historyComplete", true)
                .put("missingStreaks", JSONObject().apply { odds.keys.forEach { kind -> put(kind, drawn.indexOfFirst { it.result == kind }.let { if (it < 0) drawn.size else it }) } })
                .put("exactKinds", JSONObject().apply { odds.keys.forEach { kind -> put(kind, drawn.any { it.result == kind }) } }))
            .put("currentRound", JSONObject().put("topicId", current.topicId).put("title", "掷骰子 第 ${current.topicId} 期").put("canBet", true).put("myBets", current.myBets()))
            .put("magic", user.magic ?: JSONObject.NULL)
            .put("autoBet", autoBets[user.uid] ?: JSONObject().put("status", "IDLE"))
    }
    fun PortalRequest.cookieRequired() { if (user.siteCookie == null) throw PortalError(409, "请先保存站点 Cookie", "dice_cookie_required") }
    route("GET", "/api/portal/dice/overview") { diceOverview() }
    route("POST", "/api/portal/dice/bets") {
        cookieRequired()
        tickDice()
        // A repeated request key (a client's retry) gets the first answer again, not a second bet.
        val result = diceBets.getOrPut("${user.uid}/${body.optString("requestKey")}") { bet(user, body.optJSONArray("bets") ?: JSONArray()) }
        JSONObject().put("result", result)
    }
    route("GET", "/api/portal/dice/bets/status") {
        val result = diceBets["${user.uid}/${query["requestKey"]}"] ?: throw PortalError(404, "下注请求不存在", "dice_request_not_found")
        JSONObject().put("status", "completed").put("result", result)
    }
    route("POST", "/api/portal/dice/auto-bet") {
        cookieRequired()
        tickDice()
        val action = body.optString("action")
        val current = autoBets[user.uid]?.takeIf { it.getString("status") in setOf("RUNNING", "PAUSED", "ERROR") }
        when (action) {
            "start" -> {
                if (current != null) throw PortalError(409, "自动下注已在进行", "auto_bet_running")
                val auto = JSONObject().put("status", "RUNNING").put("runId", token(8)).put("totalRounds", body.optInt("totalRounds").coerceAtLeast(1))
                    .put("completedRounds", 0).put("pauseKinds", body.optJSONArray("pauseKinds") ?: JSONArray()).put("bets", body.optJSONArray("bets") ?: JSONArray())
                    .put("message", "自动下注运行中").put("startedAtMs", now())
                autoBets[user.uid] = auto
                autoBet(user.uid, auto)
            }
            "pause" -> (current?.takeIf { it.getString("status") == "RUNNING" } ?: throw PortalError(409, "自动下注未在运行")).put("status", "PAUSED").put("message", "已暂停")
            "resume" -> (current?.takeIf { it.getString("status") != "RUNNING" } ?: throw PortalError(409, "自动下注未暂停")).let { auto ->
                // A run bets once a round: resumed in the round that it has bet on, it waits for the next.
                val due = auto.getString("status") == "ERROR" || auto.optLong("currentTopicId") != diceRounds.last().topicId
                auto.put("status", "RUNNING").put("message", "自动下注运行中")
                if (due) autoBet(user.uid, auto)
            }
            "stop" -> (current ?: throw PortalError(409, "自动下注未开始")).put("status", "STOPPED").put("message", "已停止")
            else -> throw PortalError(400, "未知操作：$action")
        }
        autoBets[user.uid]?.put("updatedAtMs", now())
        diceOverview()
    }

    val drops = HashSet<String>()
    route("POST", "/api/portal/emby/silver-drop/claim") {
        val key = "${user.uid}/${body.optString("dropId")}/${body.optInt("dropIndex")}"
        val claimed = drops.add(key)
        if (claimed) user.addLedger("观影掉落", 20, "emby")
        JSONObject().put("result", JSONObject().put("claimed", claimed).put("amount", if (claimed) 20 else 0))
    }
}

private const val DICE_ROUND_MS = 180_000L
