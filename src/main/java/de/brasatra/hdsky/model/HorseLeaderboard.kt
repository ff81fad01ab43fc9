package de.brasatra.hdsky.model

import org.json.JSONArray

fun parseHorseLeaderboard(items: JSONArray?): List<HorseLeaderboardEntry> {
    val list = mutableListOf<HorseLeaderboardEntry>()
    val data = items ?: return list
    
    for (i in 0 until data.length()) {
        val obj = data.optJSONObject(i) ?: continue
        // Snake_case keys take precedence. CamelCase keys are read only when the snake_case one is
        // absent.
        val horseName = obj.optString("horse_name", obj.optString("horseName","系统新手马"))
        // A name present but blank drops the entry instead of using the default.
        if (horseName.isBlank()) continue
        
        val ownerName = obj.optString("first_name", obj.optString("ownerName","神秘马主"))
        val level = obj.optInt("level", 1)
        val trainingPoints = obj.optLong("training_points", obj.optLong("trainingPoints", 0))
        val wins = obj.optInt("win_count", obj.optInt("wins", 0))
        val races = obj.optInt("race_count", obj.optInt("races", 0))
        // An explicit isDead wins. Otherwise only status "dead" marks the horse dead.
        val isDead = obj.optBoolean("isDead", obj.optString("status") == "dead")
        
        list += HorseLeaderboardEntry(ownerName, horseName, level, trainingPoints, wins, races, isDead)
    }
    return list
}
