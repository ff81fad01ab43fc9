/*
 * Three surfaces a game screen can switch between, kept in Compose state that starts at DETAIL.
 */
package de.brasatra.hdsky.ui.screens

internal enum class GameSurface { DETAIL, TABLE, DICE }
