/*
 * Builds one showhand history entry from a settlement record: a title, a one-line summary, and
 * detail lines with pot, rake, the viewer's result and one line per player. Values are read from
 * the nested settlement object first and then from the record itself. The viewer counts as a
 * participant when any listed player carries isSelf.
 */
package de.brasatra.hdsky.model

import org.json.JSONArray
import org.json.JSONObject

fun parseShowhandHistory(item: JSONObject, index: Int): GameHistoryEntry {
    // A missing settlement becomes an empty object, so every lookup falls through to the record's
    // own fields.
    val settlement = item.optJSONObject("settlement") ?: JSONObject()
    val roundId = item.optLong("roundId", 0L)
    val winner = item.optString("winner", "本局结算").ifBlank { "本局结算" }
    val pot = settlement.optLong("grossPot", item.optLong("pot", 0L))
    val rake = settlement.optLong("rake", item.optLong("rake", 0L))
    val selfDelta = item.optLong("selfDelta", 0L)
    val players = settlement.optJSONArray("players") ?: item.optJSONArray("players")
    val participated = players.hasSelf()
    val lines = mutableListOf<String>()
    lines += "赢家：$winner"
    lines += "奖池：${showhandHistoryNumber(pot)} 银元"
    lines += "抽水：${showhandHistoryNumber(rake)} 银元"
    lines += if (participated) "我的结算：${signedShowhandHistoryAmount(selfDelta)} 银元" else "我的结算：未参与本局"
    if (players != null && players.length() > 0) {
        lines += "玩家明细"
        for (i in 0 until players.length()) {
            val player = players.optJSONObject(i) ?: continue
            val name = player.optString("displayName", "社区玩家").ifBlank { "社区玩家" }
            val result = player.optString("result", "已结算").ifBlank { "已结算" }
            // Shown hand is handType, else handCategory, else the player's result text.
            val hand = player.optString("handType", "").trim().ifBlank {
                player.optString("handCategory", "").trim()
            }.ifBlank { result }
            // Cards are written as symbol plus rank, such as "♠A".
            val cards = parsePortalCards(player).joinToString(" ") { "${it.symbol}${it.rank}" }.ifBlank { "未开牌" }
            val contribution = player.optLong("contribution", player.optLong("bet", 0L))
            val delta = player.optLong("delta", player.optLong("selfDelta", 0L))
            lines += "$name：$cards｜$hand｜累计投入 ${showhandHistoryNumber(contribution)}｜净结算 ${signedShowhandHistoryAmount(delta)}"
        }
    }
    val title = "梭哈 #$roundId · $winner"
    val summary = "奖池 ${showhandHistoryNumber(pot)} · " +
        if (participated) "我的结算 ${signedShowhandHistoryAmount(selfDelta)}" else "观战结算"
    return GameHistoryEntry(
        id = if (roundId > 0L) "showhand-$roundId" else "showhand-$index",
        title = title,
        summary = summary,
        details = lines,
        participated = participated,
    )
}

private fun JSONArray?.hasSelf(): Boolean {
    val array = this ?: return false
    for (i in 0 until array.length()) {
        if (array.optJSONObject(i)?.optBoolean("isSelf", false) == true) return true
    }
    return false
}

/**
 * Groups digits with the default locale's separator, such as 1,500.
 */
private fun showhandHistoryNumber(value: Long): String =
    String.format("%,d", value)

/**
 * Zero gets a plus sign, so 0 gives "+0" and -1500 gives "-1,500".
 */
private fun signedShowhandHistoryAmount(value: Long): String =
    if (value >= 0L) "+${showhandHistoryNumber(value)}" else "-${showhandHistoryNumber(-value)}"
