/*
 * Holds an amount callback that ignores its argument and does nothing.
 */
package de.brasatra.hdsky.ui.screens

private val LobbyGameCardNoOp: (Long) -> Unit = {}
