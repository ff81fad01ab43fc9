/*
 * Builds a leaderboard snapshot from a JSON response and tolerates missing parts.
 * parseLeaderboards reads the "leaderboards" object and passes each of its three named entries to
 * parsePair. parsePair splits each entry into "today" and "total", and parseBoard turns each of
 * those into rows. Absent objects become default boards rather than errors.
 */
package de.brasatra.hdsky.model

import org.json.JSONArray
import org.json.JSONObject

/**
 * A missing "leaderboards" key gives an empty object, so every pair is built from two default
 * boards.
 */
fun parseLeaderboards(root: JSONObject): GameLeaderboardSnapshot {
    val boards = root.optJSONObject("leaderboards") ?: JSONObject()
    return GameLeaderboardSnapshot(
        zhajinhua = parsePair(boards.optJSONObject("zhajinhua")),
        tenhalf = parsePair(boards.optJSONObject("tenhalf")),
        lucky = parsePair(boards.optJSONObject("lucky")),
    )
}

private fun parsePair(source: JSONObject?): GameLeaderboardPair =
    GameLeaderboardPair(
        today = parseBoard(source?.optJSONObject("today")),
        total = parseBoard(source?.optJSONObject("total")),
    )

/**
 * A null source, meaning the key was missing, returns a default board before any rows are read.
 */
private fun parseBoard(source: JSONObject?): GameLeaderboardBoard {
    if (source == null) return GameLeaderboardBoard()
    val rowsArray = source.optJSONArray("rows") ?: JSONArray()
    val rows = buildList {
        for (i in 0 until rowsArray.length()) {
            // Entries that are not JSON objects are skipped, so the list can be shorter than the
            // array; for example, [{...}, 5, {...}] gives two rows.
            val row = rowsArray.optJSONObject(i) ?: continue
            // The label uses "name" first, then "label", then a fixed fallback; the numeric fields
            // default to zero when absent.
            add(
                GameLeaderboardRow(
                    label = row.optString("name", row.optString("label", "玩家")),
                    netAmount = row.optLong("netAmount", 0),
                    silverGain = row.optLong("silverGain", 0),
                    wins = row.optInt("wins", 0),
                    games = row.optInt("games", 0),
                    spins = row.optInt("spins", 0),
                ),
            )
        }
    }
    // The board's metadata falls back to empty strings and zero counts when keys are missing.
    return GameLeaderboardBoard(
        period = source.optString("period", ""),
        label = source.optString("label", ""),
        totalUsers = source.optInt("totalUsers", 0),
        totalRounds = source.optInt("totalRounds", 0),
        rows = rows,
    )
}
