/*
 * Turns a GameKind into its display icon, Chinese name, tagline and default amount, and turns
 * free-form state, player-status and action strings into Chinese labels. Each string mapper first
 * normalizes its input: it trims, lowercases, and turns hyphens and spaces into underscores. It
 * then looks the result up in a when table. An input that matches no entry is kept as typed if it
 * already holds a CJK ideograph, and otherwise becomes a fixed fallback.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.GameKind

/**
 * The when has no else branch, so a new GameKind value fails compilation here and in the other
 * three kind mappings until it gets a branch.
 */
internal fun gameIcon(kind: GameKind): String = when (kind) {
    GameKind.ZHAJINHUA -> "♠"
    GameKind.SHOWHAND -> "🃏"
    GameKind.TENHALF -> "⑩"
    GameKind.LUCKY -> "✦"
    GameKind.HORSE -> "🐎"
}

internal fun gameName(kind: GameKind): String = when (kind) {
    GameKind.ZHAJINHUA -> "炸金花"
    GameKind.SHOWHAND -> "梭哈"
    GameKind.TENHALF -> "十点半"
    GameKind.LUCKY -> "幸运轮盘"
    GameKind.HORSE -> "养马赛马"
}

internal fun gameTagline(kind: GameKind): String = when (kind) {
    GameKind.ZHAJINHUA -> "跨端实时牌桌"
    GameKind.SHOWHAND -> "四轮下注·五张比牌"
    GameKind.TENHALF -> "轻量庄闲对决"
    GameKind.LUCKY -> "转动今日好运"
    GameKind.HORSE -> "养成与多人竞速"
}

/**
 * ZHAJINHUA defaults to 3000. Every other kind shares 100.
 */
internal fun defaultGameAmount(kind: GameKind): Long = when (kind) {
    GameKind.ZHAJINHUA -> 3000L
    GameKind.SHOWHAND,
    GameKind.TENHALF,
    GameKind.LUCKY,
    GameKind.HORSE -> 100L
}

/**
 * For example, " Settlement-Pending " normalizes to "settlement_pending" and gets the settling
 * label. A blank input trims to "" and gets the not-yet-started label.
 */
internal fun gamePhaseLabel(value: String): String = when (normalizeGameState(value)) {
    "joining", "registration_open", "signup", "waiting" -> "报名中"
    "active", "in_progress", "playing" -> "进行中"
    "showdown" -> "比牌中"
    "player_draw" -> "玩家抓牌中"
    "dealer_draw" -> "庄家抓牌中"
    "settling", "settlement_pending" -> "结算中"
    "settled", "completed", "finished", "closed" -> "已结算"
    "cancelled", "canceled" -> "已取消"
    "paused" -> "已暂停"
    "idle", "ready", "" -> "等待开局"
    else -> chineseOrFallback(value, "状态更新中")
}

/**
 * Blank input and unknown non-Chinese input both end on the same waiting label.
 */
internal fun gamePlayerStatusLabel(value: String): String = when (normalizeGameState(value)) {
    "alive", "active", "playing" -> "游戏中"
    "folded", "fold" -> "已弃牌"
    "stand", "stopped" -> "已停牌"
    "bust" -> "已爆牌"
    "eliminated", "dead" -> "已出局"
    "waiting_action", "waiting", "pending", "" -> "等待操作"
    "current", "current_turn", "acting" -> "正在操作"
    "called", "call" -> "已跟注"
    "raised", "raise" -> "已加注"
    "hit", "drawing" -> "正在抓牌"
    "open", "showdown" -> "正在比牌"
    "seen", "peek" -> "已看牌"
    "joined" -> "已报名"
    else -> chineseOrFallback(value, "等待操作")
}

/**
 * fallback covers both idle or blank input and unmatched non-Chinese input. Unlike gamePhaseLabel,
 * "settled" gets the ended label here, and this table also covers dead, hungry, tired and healthy.
 */
internal fun gameStateLabel(value: String, fallback: String = "状态更新中"): String = when (normalizeGameState(value)) {
    "joining", "signup", "waiting", "open", "registration_open" -> "报名中"
    "active", "in_progress", "running", "playing" -> "进行中"
    "closed", "finished", "completed", "settled" -> "已结束"
    "settling", "settlement_pending" -> "结算中"
    "canceled", "cancelled" -> "已取消"
    "dead" -> "已死亡"
    "hungry" -> "需要喂养"
    "tired" -> "需要休息"
    "healthy", "normal" -> "状态正常"
    "paused" -> "已暂停"
    "idle", "" -> fallback
    else -> chineseOrFallback(value, fallback)
}

/**
 * For example, "VIEW-HAND" normalizes to "view_hand".
 */
internal fun gameActionLabel(value: String): String = when (normalizeGameState(value)) {
    "join" -> "报名"
    "spin" -> "抽奖"
    "bet" -> "下注"
    "check" -> "过牌"
    "call" -> "跟注"
    "raise" -> "加注"
    "fold" -> "弃牌"
    "stand" -> "停牌"
    "hit" -> "要牌"
    "open" -> "比牌"
    "peek" -> "看牌"
    "view_hand" -> "查看暗牌"
    "showdown" -> "开牌"
    else -> chineseOrFallback(value, "操作")
}

/**
 * Only hyphens and plain spaces are replaced, so a tab inside the value stays and matches no table
 * entry.
 */
private fun normalizeGameState(value: String): String =
    value.trim().lowercase().replace('-', '_').replace(' ', '_')

// Keeps the trimmed value only if it already contains a CJK ideograph.
private fun chineseOrFallback(value: String, fallback: String): String {
    val raw = value.trim()
    // The check runs over each UTF-16 char. "已结束" comes back unchanged, "unknown" becomes
    // fallback, and "abc中" is kept whole.
    return raw.takeIf { text -> text.any { it.code in 0x4E00..0x9FFF } } ?: fallback
}
