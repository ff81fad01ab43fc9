/*
 * Reads and writes the mini app's saved settings in one private SharedPreferences file: panel
 * opacity, last section, last game, and the floating panel's position and size. Loads fall back to
 * defaults when a key is missing, and opacity, section and game also recover from out-of-range or
 * unknown values. Saves clamp values before storing and write asynchronously with apply.
 */
package de.brasatra.hdsky.ui

import android.content.Context
import android.content.SharedPreferences

import de.brasatra.hdsky.model.GameKind

/**
 * Every function here opens this one file with MODE_PRIVATE.
 */
internal const val MINI_APP_PREFERENCES_NAME = "hdsky_mini_app"
internal const val MINI_APP_OPACITY_KEY = "panel_opacity"
/**
 * Opacity stays within 0.45 to 1 on both load and save, so a stored 0.2 reads back as 0.45.
 */
internal const val MINI_APP_MIN_OPACITY = 0.45f
internal const val MINI_APP_DEFAULT_OPACITY = 0.91f
private const val MINI_APP_SECTION_KEY = "last_section"
private const val MINI_APP_GAME_KEY = "last_game"
private const val MINI_APP_PANEL_X_KEY = "panel_x_dp"
private const val MINI_APP_PANEL_Y_KEY = "panel_y_dp"
private const val MINI_APP_PANEL_WIDTH_KEY = "panel_width_dp"
private const val MINI_APP_PANEL_HEIGHT_KEY = "panel_height_dp"

internal const val MINI_APP_PANEL_DEFAULT_WIDTH_DP = 300f
internal const val MINI_APP_PANEL_DEFAULT_HEIGHT_DP = 340f
internal const val MINI_APP_PANEL_MIN_WIDTH_DP = 240f
internal const val MINI_APP_PANEL_MIN_HEIGHT_DP = 280f

internal fun loadMiniAppOpacity(context: Context): Float {
    return context.getSharedPreferences(MINI_APP_PREFERENCES_NAME, Context.MODE_PRIVATE)
        .getFloat(MINI_APP_OPACITY_KEY, MINI_APP_DEFAULT_OPACITY)
        .coerceIn(MINI_APP_MIN_OPACITY, 1f)
}

/**
 * Saving 1.3 stores 1.0, and saving 0.1 stores 0.45.
 */
internal fun saveMiniAppOpacity(context: Context, value: Float) {
    context.getSharedPreferences(MINI_APP_PREFERENCES_NAME, Context.MODE_PRIVATE)
        .edit()
        .putFloat(MINI_APP_OPACITY_KEY, value.coerceIn(MINI_APP_MIN_OPACITY, 1f))
        .apply()
}

internal fun loadMiniAppSection(context: Context): MiniAppSection {
    // A null or unknown stored name makes valueOf throw, and runCatching turns that into GAMES.
    return runCatching {
        MiniAppSection.valueOf(
            context.getSharedPreferences(MINI_APP_PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getString(MINI_APP_SECTION_KEY, MiniAppSection.GAMES.name)
                .orEmpty()
        )
    }.getOrDefault(MiniAppSection.GAMES)
}

internal fun saveMiniAppSection(context: Context, section: MiniAppSection) {
    context.getSharedPreferences(MINI_APP_PREFERENCES_NAME, Context.MODE_PRIVATE)
        .edit()
        .putString(MINI_APP_SECTION_KEY, section.name)
        .apply()
}

internal fun loadMiniAppGame(context: Context): GameKind {
    // Same recovery as the section: a name that is not a GameKind falls back to ZHAJINHUA.
    return runCatching {
        GameKind.valueOf(
            context.getSharedPreferences(MINI_APP_PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getString(MINI_APP_GAME_KEY, GameKind.ZHAJINHUA.name)
                .orEmpty()
        )
    }.getOrDefault(GameKind.ZHAJINHUA)
}

internal fun saveMiniAppGame(context: Context, game: GameKind) {
    context.getSharedPreferences(MINI_APP_PREFERENCES_NAME, Context.MODE_PRIVATE)
        .edit()
        .putString(MINI_APP_GAME_KEY, game.name)
        .apply()
}

// NaN marks a position that was never saved.
internal fun loadMiniAppPanelX(context: Context): Float {
    return miniAppPreferences(context).getFloat(MINI_APP_PANEL_X_KEY, Float.NaN)
}

/**
 * Y also defaults to NaN, so callers must test with isNaN, since NaN never equals itself.
 */
internal fun loadMiniAppPanelY(context: Context): Float {
    return miniAppPreferences(context).getFloat(MINI_APP_PANEL_Y_KEY, Float.NaN)
}

/**
 * Width and height default to 300 and 340 dp and are not clamped on load; the minimums apply only
 * when saving.
 */
internal fun loadMiniAppPanelWidth(context: Context): Float {
    return miniAppPreferences(context).getFloat(MINI_APP_PANEL_WIDTH_KEY, MINI_APP_PANEL_DEFAULT_WIDTH_DP)
}

internal fun loadMiniAppPanelHeight(context: Context): Float {
    return miniAppPreferences(context).getFloat(MINI_APP_PANEL_HEIGHT_KEY, MINI_APP_PANEL_DEFAULT_HEIGHT_DP)
}

/**
 * Negative coordinates become 0 and small sizes are raised, so width 200 is stored as 240 and
 * height 300 stays 300. NaN passes coerceAtLeast unchanged, and all four values go into one edit.
 */
internal fun saveMiniAppPanelLayout(context: Context, xDp: Float, yDp: Float, widthDp: Float, heightDp: Float) {
    miniAppPreferences(context).edit()
        .putFloat(MINI_APP_PANEL_X_KEY, xDp.coerceAtLeast(0f))
        .putFloat(MINI_APP_PANEL_Y_KEY, yDp.coerceAtLeast(0f))
        .putFloat(MINI_APP_PANEL_WIDTH_KEY, widthDp.coerceAtLeast(MINI_APP_PANEL_MIN_WIDTH_DP))
        .putFloat(MINI_APP_PANEL_HEIGHT_KEY, heightDp.coerceAtLeast(MINI_APP_PANEL_MIN_HEIGHT_DP))
        .apply()
}

/**
 * Shared accessor for the panel functions; the opacity, section and game functions open the same
 * file directly.
 */
private fun miniAppPreferences(context: Context): SharedPreferences {
    return context.getSharedPreferences(MINI_APP_PREFERENCES_NAME, Context.MODE_PRIVATE)
}
