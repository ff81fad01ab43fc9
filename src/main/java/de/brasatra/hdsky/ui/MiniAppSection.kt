package de.brasatra.hdsky.ui

/**
 * Stored by name; renaming an entry makes saved values fall back to GAMES.
 */
enum class MiniAppSection { GAMES, CHAT }
