/*
 * Maps a game kind and action name to a voice prompt key, returning an empty string for anything
 * unmapped, which playWithUsage ignores as blank. The JvmName keeps the Java facade class name
 * GameVoicePromptsKt.
 */
@file:JvmName("GameVoicePromptsKt")

package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.GameKind

fun gameVoiceKey(kind: GameKind, action: String): String = when (kind) {
    // Zhajinhua betting actions share the generic action_ prefix instead of a game prefix;
    // playback then prepends portal_ or zhajinhua_ when looking up the resource.
    GameKind.ZHAJINHUA -> when (action) {
        "start" -> "zhajinhua_start"
        "call", "peek", "raise", "fold", "open", "showdown" -> "action_$action"
        "join" -> "zhajinhua_join"
        else -> ""
    }
    GameKind.SHOWHAND -> when (action) {
        "showhand", "bet", "call", "fold", "join", "start", "check", "raise", "view_hand" -> "showhand_$action"
        else -> ""
    }
    GameKind.TENHALF -> when (action) {
        "join" -> "tenhalf_join"
        "start" -> "tenhalf_start"
        "hit", "stand", "fold" -> "tenhalf_$action"
        else -> ""
    }
    GameKind.LUCKY -> if (action == "spin") "lucky_result" else ""
    GameKind.HORSE -> ""
}

// 养马操作的提示音键，前缀为 horse_。
fun horseVoiceKey(action: String): String = when (action) {
    "adopt", "rename", "revive", "feed", "walk" -> "horse_$action"
    else -> ""
}

// 赛马的提示音键；普通赛使用 horse_race_，官方赛使用 horse_official_。
fun horseRaceVoiceKey(action: String): String = when (action) {
    "join" -> "horse_race_join"
    "start" -> "horse_race_start"
    "official_join" -> "horse_official_join"
    "official_leave" -> "horse_official_leave"
    else -> ""
}
