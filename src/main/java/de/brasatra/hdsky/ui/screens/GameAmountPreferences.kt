/*
 * Reads and stores one remembered amount per game kind in the game_settings preferences. Only
 * ZHAJINHUA, SHOWHAND and TENHALF have a key, each limited to 100..10,000. Both functions map a
 * kind to its key and range with matching when blocks, so a new kind has to be added to both.
 */
package de.brasatra.hdsky.ui.screens

import android.content.Context
import de.brasatra.hdsky.model.GameKind

internal fun rememberedGameAmount(context: Context, kind: GameKind): Long {
    val fallback = defaultGameAmount(kind)
    val (key, range) = when (kind) {
        GameKind.ZHAJINHUA -> ZHAJINHUA_ANTE_KEY to
            MIN_REMEMBERED_ZHAJINHUA_ANTE..MAX_REMEMBERED_ZHAJINHUA_ANTE
        GameKind.SHOWHAND -> SHOWHAND_ANTE_KEY to
            MIN_REMEMBERED_SHOWHAND_ANTE..MAX_REMEMBERED_SHOWHAND_ANTE
        GameKind.TENHALF -> TENHALF_JOIN_AMOUNT_KEY to
            MIN_REMEMBERED_TENHALF_AMOUNT..MAX_REMEMBERED_TENHALF_AMOUNT
        else -> return fallback
    }
    return context.getSharedPreferences(GAME_SETTINGS_PREFS, Context.MODE_PRIVATE)
        .getLong(key, fallback)
        .takeIf { it in range }
        ?: fallback
}

internal fun rememberGameAmount(context: Context, kind: GameKind, amount: Long) {
    val (key, range) = when (kind) {
        GameKind.ZHAJINHUA -> ZHAJINHUA_ANTE_KEY to
            MIN_REMEMBERED_ZHAJINHUA_ANTE..MAX_REMEMBERED_ZHAJINHUA_ANTE
        GameKind.SHOWHAND -> SHOWHAND_ANTE_KEY to
            MIN_REMEMBERED_SHOWHAND_ANTE..MAX_REMEMBERED_SHOWHAND_ANTE
        GameKind.TENHALF -> TENHALF_JOIN_AMOUNT_KEY to
            MIN_REMEMBERED_TENHALF_AMOUNT..MAX_REMEMBERED_TENHALF_AMOUNT
        else -> return
    }
    // An amount outside the range is ignored, and the previously stored value stays.
    if (amount !in range) return
    context.getSharedPreferences(GAME_SETTINGS_PREFS, Context.MODE_PRIVATE)
        .edit()
        .putLong(key, amount)
        .apply()
}

private const val GAME_SETTINGS_PREFS = "game_settings"
private const val ZHAJINHUA_ANTE_KEY = "zhajinhua_ante"
private const val SHOWHAND_ANTE_KEY = "showhand_ante"
private const val TENHALF_JOIN_AMOUNT_KEY = "tenhalf_join_amount"
private const val MIN_REMEMBERED_ZHAJINHUA_ANTE = 100L
private const val MAX_REMEMBERED_ZHAJINHUA_ANTE = 10_000L
private const val MIN_REMEMBERED_SHOWHAND_ANTE = 100L
private const val MAX_REMEMBERED_SHOWHAND_ANTE = 10_000L
private const val MIN_REMEMBERED_TENHALF_AMOUNT = 100L
private const val MAX_REMEMBERED_TENHALF_AMOUNT = 10_000L
