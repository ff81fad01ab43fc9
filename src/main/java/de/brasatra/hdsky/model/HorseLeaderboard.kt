/*
 * Builds leaderboard rows from a JSON array and accepts either snake_case or camelCase field names
 * for each value.
 */
package de.brasatra.hdsky.model

import org.json.JSONArray

fun parseHorseLeaderboard(items: JSONArray?): List<HorseLeaderboardEntry> {
    val list = mutableListOf<HorseLeaderboardEntry>()
    // A null array gives an empty list.
    val data = items ?: return list
    
    for (i in 0 until data.length()) {
        val entry = data.optJSONObject(i) ?: continue
        // The snake_case key wins, then the camelCase one, then the default name, so a row is
        // skipped only when a name field is present but blank.
        val horseName = entry.optString("horse_name", entry.optString("horseName","系统新手马"))
        if (horseName.isBlank()) continue
        
        val ownerName = entry.optString("first_name", entry.optString("ownerName","神秘马主"))
        val level = entry.optInt("level", 1)
        // For example, {"trainingPoints": 5} with no training_points field gives 5.
        val trainingPoints = entry.optLong("training_points", entry.optLong("trainingPoints", 0))
        val wins = entry.optInt("win_count", entry.optInt("wins", 0))
        val races = entry.optInt("race_count", entry.optInt("races", 0))
        // An explicit isDead boolean wins; otherwise the row counts as dead only when status
        // equals "dead", and a missing status gives false.
        val isDead = entry.optBoolean("isDead", entry.optString("status") == "dead")
        
        list += HorseLeaderboardEntry(ownerName, horseName, level, trainingPoints, wins, races, isDead)
    }
    return list
}
