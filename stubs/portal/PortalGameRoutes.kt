/*
 * Portal stand-in (see PortalStub.kt): the game server's paths, kept minimal for the games area to
 * extend: tables of zhajinhua, showhand and tenhalf (start with an ante, join, actions recorded as
 * events, auto settings kept), emotes, the lucky wheel, the horse, leaderboards from the games' ledger,
 * the dice forum's kept rounds and bets, and the media server's silver drops. Stakes move silver.
 */
package stubs.portal

import java.util.Random
import org.json.JSONArray
import org.json.JSONObject

private val TABLE_GAMES = listOf("zhajinhua", "showhand", "tenhalf")

private class GameTable(val kind: String, val roundId: Long, val ante: Long, val maxPlayers: Int) {
    val players = mutableListOf<PortalUser>()
    val events = JSONArray()
    val emotes = JSONArray()
    var pot = 0L
}

private class Horse(var name: String) {
    var level = 1; var exp = 0; var stamina = 100; var mood = 80; var satiety = 80; var dead = false
    var feeds = 0; var walks = 0; var day = ""
}

fun PortalStub.gameRoutes() {
    val tables = mutableListOf<GameTable>()
    val settings = HashMap<String, JSONObject>()
    val horses = HashMap<Long, Horse>()
    val spins = HashMap<Long, MutableList<JSONObject>>()
    val dice = HashMap<String, JSONObject>()
    val drops = HashSet<String>()
    val wheel = Random()

    fun PortalRequest.game(kind: String, roundId: Long = query["roundId"]?.toLongOrNull() ?: 0): JSONObject {
        val own = tables.filter { it.kind == kind }
        val selected = own.firstOrNull { it.roundId == roundId } ?: own.lastOrNull { user in it.players } ?: own.lastOrNull()
        val game = JSONObject().put("active", selected != null).put("roundId", selected?.roundId ?: 0).put("phase", if (selected == null) "idle" else "waiting")
            .put("ante", selected?.ante ?: 0).put("pot", selected?.pot ?: 0)
            .put("limits", JSONObject().put("minAnte", 100).put("maxAnte", 10_000).put("anteStep", 100).put("maxPlayers", 6))
            .put("tables", JSONArray(own.map { table ->
                JSONObject().put("roundId", table.roundId).put("phase", "waiting").put("ante", table.ante).put("playerCount", table.players.size)
                    .put("maxPlayers", table.maxPlayers).put("pot", table.pot).put("canJoin", user !in table.players && table.players.size < table.maxPlayers)
                    .put("joined", user in table.players).put("selected", table === selected)
            }))
            .put("players", JSONArray(selected?.players.orEmpty().mapIndexed { order, player ->
                JSONObject().put("displayName", player.displayName).put("accountId", player.uid).put("order", order).put("bet", selected!!.ante).put("isSelf", player === user)
            }))
            .put("events", selected?.events ?: JSONArray()).put("emotes", selected?.emotes ?: JSONArray())
            .put("actions", JSONArray(if (selected != null && user in selected.players) listOf("leave") else emptyList()))
        settings["${user.uid}/$kind/autoSignup"]?.let { game.put("autoSignup", it) }
        settings["${user.uid}/$kind/autoStart"]?.let { game.put("autoStart", it) }
        return withProfile().put("game", game)
    }

    fun PortalRequest.stake(table: GameTable) {
        if (user.balance < table.ante) throw PortalError(409, "银元余额不足", "insufficient_balance")
        user.addLedger("${table.kind} 下注", -table.ante, "game")
        table.pot += table.ante
        table.players += user
        table.events.put(JSONObject().put("id", table.events.length() + 1).put("type", "join").put("label", "加入").put("actorName", user.displayName).put("amount", table.ante))
    }

    fun PortalRequest.table(kind: String): GameTable {
        val roundId = body.optLong("roundId")
        return tables.firstOrNull { it.kind == kind && (it.roundId == roundId || roundId == 0L && user in it.players) }
            ?: throw PortalError(404, "牌桌不存在", "table_not_found")
    }

    for (kind in TABLE_GAMES) {
        route("GET", "/api/portal/$kind") { game(kind) }
        route("POST", "/api/portal/$kind/start") {
            val ante = body.optLong("ante", body.optLong("amount"))
            if (ante < 100 || ante > 10_000) throw PortalError(400, "底注需在 100 到 10000 之间", "invalid_ante")
            val table = GameTable(kind, (tables.maxOfOrNull { it.roundId } ?: 0) + 1, ante, 6)
            stake(table)
            tables += table
            game(kind, table.roundId)
        }
        route("POST", "/api/portal/$kind/join") {
            val table = table(kind)
            if (user in table.players) throw PortalError(409, "已在牌桌中", "already_joined")
            if (table.players.size >= table.maxPlayers) throw PortalError(409, "牌桌已满", "table_full")
            stake(table)
            game(kind, table.roundId)
        }
        route("POST", "/api/portal/$kind/action") {
            val action = body.optString("action")
            if (kind == "tenhalf" && action == "join") return@route tables.firstOrNull { it.kind == kind && user !in it.players }
                ?.let { stake(it); game(kind, it.roundId) } ?: throw PortalError(404, "没有可加入的牌桌", "table_not_found")
            val table = table(kind)
            if (user !in table.players) throw PortalError(409, "你不在这张牌桌上", "not_joined")
            if (action == "leave") {
                table.players -= user
                table.pot -= table.ante
                user.addLedger("${table.kind} 退还底注", table.ante, "game")
            }
            table.events.put(JSONObject().put("id", table.events.length() + 1).put("type", action).put("label", action).put("actorName", user.displayName))
            if (table.players.isEmpty()) tables -= table
            game(kind, table.roundId)
        }
        route("POST", "/api/portal/$kind/auto-signup") {
            settings["${user.uid}/$kind/autoSignup"] = JSONObject(body.toString())
            game(kind)
        }
        route("POST", "/api/portal/$kind/auto-start") {
            settings["${user.uid}/$kind/autoStart"] = JSONObject().put("enabled", body.optBoolean("enabled")).put("amount", body.optLong("amount"))
                .put("remainingRounds", body.optInt("rounds")).put("maxRounds", body.optInt("rounds"))
            game(kind)
        }
    }

    route("POST", "/api/portal/zhajinhua/emote") {
        val table = table("zhajinhua")
        table.emotes.put(JSONObject().put("key", body.optString("key")).put("senderName", user.displayName).put("sentAtMs", now()))
        game("zhajinhua", table.roundId)
    }

    val prizes = listOf(Triple("miss", "谢谢参与", 0L), Triple("coin", "小奖", 1_000L), Triple("bag", "中奖", 3_000L), Triple("gem", "大奖", 20_000L))
    fun PortalRequest.lucky(result: JSONObject? = null): JSONObject {
        val lucky = JSONObject().put("freeSpins", user.freeSpins).put("costPerSpin", 2_000).put("maxSpins", 100)
            .put("recent", JSONArray(spins[user.uid].orEmpty().takeLast(10).reversed()))
            .put("prizes", JSONArray(prizes.map { (key, label, amount) -> JSONObject().put("key", key).put("label", label).put("description", "$amount 银元") }))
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
        val stops = (1..count).map { prizes[wheel.nextInt(prizes.size)] }
        val gain = stops.sumOf { it.third }
        if (gain > 0) user.addLedger("幸运转盘奖励", gain, "game")
        val result = JSONObject().put("requestKey", body.optString("requestKey")).put("spinCount", count).put("freeSpinCount", free)
            .put("costAmount", cost).put("silverGain", gain).put("createdAtMs", now())
            .put("animation", JSONObject().put("mode", if (count == 1) "single" else "batch")
                .put("stops", JSONArray(stops.map { JSONObject().put("key", it.first).put("label", it.second).put("rare", it.third >= 20_000) })))
        spins.getOrPut(user.uid) { mutableListOf() } += result
        lucky(result)
    }

    fun PortalRequest.horse(): JSONObject {
        val horse = horses[user.uid]
        if (horse != null && horse.day != today()) { horse.day = today(); horse.feeds = 0; horse.walks = 0 }
        val json = JSONObject().put("balance", user.balance)
            .put("feeds", JSONArray(listOf(JSONObject().put("key", "hay").put("label", "干草").put("amount", 100).put("staminaGain", 10).put("moodGain", 2).put("satietyGain", 20))))
            .put("stats", JSONObject().put("feedCountToday", horse?.feeds ?: 0).put("feedMax", 5).put("walkCountToday", horse?.walks ?: 0).put("walkMax", 3))
            .put("leaderboard", JSONArray(horses.entries.sortedByDescending { it.value.level }.map { (uid, it) ->
                JSONObject().put("horseName", it.name).put("ownerName", users[uid]?.displayName).put("level", it.level).put("isDead", it.dead)
            }))
        if (horse != null) json.put("profile", JSONObject().put("horse_name", horse.name).put("level", horse.level).put("stamina", horse.stamina)
            .put("mood", horse.mood).put("satiety", horse.satiety).put("exp", horse.exp).put("reviveCost", 1_000).put("renameCost", 500)
            .put("state", JSONObject().put("isDead", horse.dead).put("label", if (horse.dead) "已倒下" else "健康")))
        return JSONObject().put("horse", json)
    }
    route("GET", "/api/portal/horse") { horse() }
    route("POST", "/api/portal/horse/action") {
        val action = body.optString("action")
        val horse = horses[user.uid]
        fun pay(amount: Long, label: String) {
            if (user.balance < amount) throw PortalError(409, "银元余额不足", "insufficient_balance")
            user.addLedger(label, -amount, "game")
        }
        when {
            action == "adopt" -> if (horse != null) throw PortalError(409, "你已经有一匹马了") else horses[user.uid] = Horse(body.optString("name").ifBlank { "小马" })
            horse == null -> throw PortalError(409, "请先领养一匹马", "no_horse")
            action == "revive" -> if (!horse.dead) throw PortalError(409, "马匹状态正常") else { pay(1_000, "复活马匹"); horse.dead = false; horse.stamina = 50 }
            horse.dead -> throw PortalError(409, "马匹已倒下，请先复活", "horse_dead")
            action == "feed" -> if (horse.feeds >= 5) throw PortalError(409, "今日喂食次数已用完") else { pay(100, "喂马"); horse.feeds++; horse.satiety = minOf(100, horse.satiety + 20); horse.stamina = minOf(100, horse.stamina + 10) }
            action == "walk" -> if (horse.walks >= 3) throw PortalError(409, "今日遛马次数已用完") else { horse.walks++; horse.mood = minOf(100, horse.mood + 10); horse.exp += 10; if (horse.exp >= horse.level * 100) { horse.exp = 0; horse.level++ } }
            action == "rename" -> { pay(500, "马匹改名"); horse.name = body.optString("name").ifBlank { throw PortalError(400, "请输入名字") } }
            else -> throw PortalError(400, "未知操作：$action")
        }
        horse()
    }
    route("POST", "/api/portal/horse/race/action") {
        if (horses[user.uid] == null) throw PortalError(409, "请先领养一匹马", "no_horse")
        throw PortalError(409, "当前没有可参加的赛事", "no_race")
    }

    route("GET", "/api/portal/leaderboards") {
        fun board(kind: String, since: String) = JSONObject().put("period", if (since.isEmpty()) "total" else "today").put("label", if (since.isEmpty()) "总榜" else "今日")
            .put("rows", JSONArray(users.values.map { player ->
                player to player.ledger.filter { it.getString("source") == "game" && it.getString("label").startsWith(kind) && dateOf(it.getLong("createdAtMs")) >= since }.sumOf { it.getLong("amount") }
            }.filter { it.second != 0L }.sortedByDescending { it.second }.map { (player, net) -> JSONObject().put("name", player.displayName).put("netAmount", net) }))
        JSONObject().put("leaderboards", JSONObject().apply {
            for (kind in listOf("zhajinhua", "tenhalf", "lucky")) {
                val label = if (kind == "lucky") "幸运转盘" else kind
                put(kind, JSONObject().put("today", board(label, today())).put("total", board(label, "")))
            }
        })
    }

    fun PortalRequest.diceOverview() = JSONObject().put("cookie", JSONObject().put("configured", user.siteCookie != null).put("status", if (user.siteCookie != null) "ok" else "missing"))
        .put("records", JSONArray()).put("magic", user.magic ?: JSONObject.NULL)
        .put("autoBet", settings["${user.uid}/dice/autoBet"] ?: JSONObject().put("status", "idle"))
    route("GET", "/api/portal/dice/overview") { diceOverview() }
    route("POST", "/api/portal/dice/bets") {
        if (user.siteCookie == null) throw PortalError(409, "请先保存站点 Cookie", "dice_cookie_required")
        val key = body.optString("requestKey")
        val bets = body.optJSONArray("bets") ?: JSONArray()
        val lines = JSONArray((0 until bets.length()).map { bets.getJSONObject(it) }.map { bet ->
            JSONObject().put("kind", bet.optString("kind")).put("amount", bet.optLong("amount")).put("status", "PENDING").put("message", "等待开奖")
        })
        val result = JSONObject().put("topicId", 0).put("lines", lines).put("successCount", lines.length()).put("skippedCount", 0).put("stopped", false).put("message", "已提交 ${lines.length()} 注")
        dice["${user.uid}/$key"] = result
        JSONObject().put("result", result)
    }
    route("GET", "/api/portal/dice/bets/status") {
        val result = dice["${user.uid}/${query["requestKey"]}"] ?: throw PortalError(404, "下注请求不存在", "dice_request_not_found")
        JSONObject().put("status", "completed").put("result", result)
    }
    route("POST", "/api/portal/dice/auto-bet") {
        val action = body.optString("action")
        val current = settings["${user.uid}/dice/autoBet"]
        settings["${user.uid}/dice/autoBet"] = when (action) {
            "start" -> JSONObject(body.toString()).put("status", "running").put("completedRounds", 0).put("startedAtMs", now())
            "pause", "resume", "stop" -> (current ?: throw PortalError(409, "自动下注未开始")).put("status", mapOf("pause" to "paused", "resume" to "running", "stop" to "stopped")[action])
            else -> throw PortalError(400, "未知操作：$action")
        }.put("updatedAtMs", now())
        diceOverview()
    }

    route("POST", "/api/portal/emby/silver-drop/claim") {
        val key = "${user.uid}/${body.optString("dropId")}/${body.optInt("dropIndex")}"
        val claimed = drops.add(key)
        if (claimed) user.addLedger("观影掉落", 20, "emby")
        JSONObject().put("result", JSONObject().put("claimed", claimed).put("amount", if (claimed) 20 else 0))
    }
}
