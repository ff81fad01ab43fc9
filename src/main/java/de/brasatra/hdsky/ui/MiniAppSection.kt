package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.GameKind

/**
 * Stored by name; renaming an entry makes saved values fall back to GAMES.
 */
enum class MiniAppSection { GAMES, CHAT }

/** The game the mini app prepares when nothing was restored, the same fallback as loadMiniAppGame. */
internal val MiniAppSection.defaultGame: GameKind
    get() = GameKind.ZHAJINHUA
