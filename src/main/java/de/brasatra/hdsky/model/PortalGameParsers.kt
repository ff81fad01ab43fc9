/*
 * Turns loosely shaped game-state JSON into model objects: players with their cards, available
 * actions, event log entries, hand text and card counts. Each reader skips array entries that are
 * not objects or that lack a required key, and falls back through alternative field names to
 * defaults. parsePlayers uses parsePortalCards and parseCardCount for each player and, in
 * showhand, puts a face-down placeholder card in front of the server's cards.
 */
package de.brasatra.hdsky.model

import org.json.JSONArray
import org.json.JSONObject

fun parsePlayers(items: JSONArray?, kind: GameKind = GameKind.ZHAJINHUA): List<GamePlayer> = buildList {
    if (items == null) return@buildList
    for (i in 0 until items.length()) {
        val item = items.optJSONObject(i) ?: continue
        // holeCardViewed wins over seen; if both are missing the player counts as not having
        // looked.
        val seen = item.optBoolean("holeCardViewed", item.optBoolean("seen", false))
        val self = item.optBoolean("isSelf", false)
        val serverCards = parsePortalCards(item)
        val serverCount = parseCardCount(item)
        // The bet is the first of bet, betAmount or contribution that is present, else 0.
        val raw = item.optLong("bet", item.optLong("betAmount", item.optLong("contribution", 0)))
        // In showhand the hole card stays face down unless it is the viewer's own and already looked at.
        val needsShowhandHiddenCard = kind == GameKind.SHOWHAND &&
            (!self || !seen) &&
            (serverCount > serverCards.size || serverCards.isNotEmpty())
        // Example: a showhand opponent with cardCount 3 and two face-up cards gets count max(3, 2
        // + 1) = 3; with cardCount 2 it becomes 3, so the count covers the placeholder.
        val count = if (needsShowhandHiddenCard) maxOf(serverCount, serverCards.size + 1) else serverCount
        val cards = if (needsShowhandHiddenCard) {
            // The placeholder goes first, and its id uses this player's array index so
            // placeholders of different players differ.
            listOf(showhandHiddenCard(i)) + serverCards
        } else {
            serverCards
        }
        // An explicit handHidden flag wins; otherwise showhand hides the hand unless it is the
        // viewer's own and already looked at, and other kinds hide it only when there is no
        // cardViews array.
        add(
            GamePlayer(
                name = item.optString("displayName", "玩家"),
                accountId = item.optLong("accountId", 0),
                avatarUrl = item.optString("avatarUrl", ""),
                source = item.optString("source", ""),
                bet = raw,
                total = displayTotal(item),
                status = item.optString("lastAction", item.optString("status", "等待操作")),
                isSelf = self,
                isCurrent = item.optBoolean("isCurrent", false),
                seen = seen,
                alive = item.optBoolean("alive", true),
                order = item.optInt("order", i + 1),
                cards = cards,
                cardCount = count,
                handHidden = item.optBoolean(
                    "handHidden",
                    if (kind == GameKind.SHOWHAND) !self || !seen else item.optJSONArray("cardViews") == null,
                ),
                bust = item.optBoolean("bust", false),
                folded = item.optBoolean("folded", false),
                stopped = item.optBoolean("stopped", false),
                contribution = item.optLong("contribution", raw),
                streetBet = item.optLong("streetBet", 0),
                holeCardViewed = seen,
                showhandConfirmed = item.optBoolean("showhandConfirmed", false),
                showhandInitiator = item.optBoolean("showhandInitiator", false),
            )
        )
    }
}

/**
 * A null item or one with no cardViews array gives an empty list; entries with a blank rank or
 * suit are dropped.
 */
fun parsePortalCards(item: JSONObject?): List<GameCard> {
    val views = item?.optJSONArray("cardViews") ?: return emptyList()
    return buildList {
        for (i in 0 until views.length()) {
            val card = views.optJSONObject(i) ?: continue
            val rank = card.optString("rank", "")
            val suit = card.optString("suit", "")
            if (rank.isBlank() || suit.isBlank()) continue
            // Missing id, symbol and color are derived from suit and rank, so a heart ace gets id
            // "heart:A" and color red. A JSON null or non-numeric value becomes null, while a
            // numeric string such as "10" becomes 10.0.
            add(
                GameCard(
                    id = card.optString("id", "$suit:$rank"),
                    rank = rank,
                    suit = suit,
                    symbol = card.optString("symbol", suitSymbol(suit)),
                    color = card.optString("color", if (suit == "heart" || suit == "diamond") "red" else "black"),
                    value = card.opt("value")?.takeIf { it != JSONObject.NULL }?.toString()?.toDoubleOrNull(),
                    faceUp = card.optBoolean("faceUp", true),
                )
            )
        }
    }
}

fun parseGameActions(game: JSONObject): List<GameAction> {
    val meta = game.optJSONArray("actionMeta")
    // A non-empty actionMeta is used even if every entry has a blank key, which then yields an
    // empty list rather than falling back to actions.
    if (meta != null && meta.length() > 0) {
        return buildList {
            for (i in 0 until meta.length()) {
                val action = meta.optJSONObject(i) ?: continue
                val key = action.optString("key", "")
                if (key.isBlank()) continue
                add(
                    GameAction(
                        key = key,
                        label = action.optString("label", key),
                        amount = action.optLong("amount", 0),
                        destructive = action.optBoolean("destructive", false),
                        confirm = action.optBoolean("confirm", false),
                    )
                )
            }
        }
    }
    // Plain action strings get a built-in label, and only fold is marked destructive.
    return parseStrings(game.optJSONArray("actions")).map { action ->
        GameAction(
            key = action,
            label = fallbackActionLabel(action),
            destructive = action == "fold",
        )
    }
}

fun parseGameEvents(items: JSONArray?): List<GameEvent> = buildList {
    if (items == null) return@buildList
    for (i in 0 until items.length()) {
        val event = items.optJSONObject(i) ?: continue
        val id = event.optString("id", "")
        // Events without an id are dropped.
        if (id.isBlank()) continue
        add(
            GameEvent(
                id = id,
                type = event.optString("type", "action"),
                label = event.optString("label", ""),
                actorName = event.optString("actorName", ""),
                amount = event.optLong("amount", 0),
                total = event.optDouble("total", 0.0),
            )
        )
    }
}

/**
 * Prefers the ready-made hand text; otherwise joins the cards array with a middle dot, and gives
 * an empty string if neither exists.
 */
fun parseHand(self: JSONObject): String {
    val text = self.optString("hand", "")
    if (text.isNotBlank()) return text
    val cards = self.optJSONArray("cards") ?: return ""
    return (0 until cards.length()).joinToString(" · ") { cards.optString(it) }
}

fun parseDisplayTotal(item: JSONObject?): String = displayTotal(item)

private fun displayTotal(item: JSONObject?): String {
    if (item == null) return ""
    // total wins over points. A total that is JSON null is not missing, so it returns empty
    // instead of falling back to points.
    val value = item.opt("total") ?: item.opt("points") ?: return ""
    if (value == JSONObject.NULL) return ""
    return value.toString().trim()
}

fun parseCardCount(item: JSONObject?): Int {
    if (item == null) return 0
    val views = item.optJSONArray("cardViews")
    val all = item.optJSONArray("cards")
    // cardViews, even when empty, takes precedence over cards; an explicit cardCount overrides
    // both.
    val derived = when {
        views != null -> views.length()
        all != null -> all.length()
        else -> 0
    }
    return item.optInt("cardCount", derived)
}

fun parseStrings(items: JSONArray?): List<String> = buildList {
    if (items == null) return@buildList
    for (i in 0 until items.length()) {
        add(items.optString(i))
    }
}

/**
 * Unknown suits get no symbol.
 */
private fun suitSymbol(suit: String): String = when (suit) {
    "spade" -> "♠"
    "heart" -> "♥"
    "diamond" -> "♦"
    "club" -> "♣"
    else -> ""
}

/**
 * Unknown action keys are shown as the key itself.
 */
private fun fallbackActionLabel(action: String): String = when (action) {
    "join" -> "下注报名"
    "check" -> "过牌"
    "raise" -> "加注"
    "call" -> "跟注"
    "fold" -> "弃牌"
    "open" -> "发起比牌"
    "stand" -> "停牌"
    "showdown" -> "应战开牌"
    "peek" -> "查看手牌"
    "view_hand" -> "查看暗牌"
    "bet" -> "下注"
    "hit" -> "要牌"
    else -> action
}

/**
 * Blank rank and suit plus faceUp false mark the card as unrevealed.
 */
private fun showhandHiddenCard(index: Int): GameCard = GameCard(
    id = "showhand:hidden:$index",
    rank = "",
    suit = "",
    symbol = "",
    color = "black",
    faceUp = false,
)
