package de.brasatra.hdsky.ui.screens

/**
 * Back either unlocks the locked controls or closes the player.
 */
enum class PlayerBackAction {
    UNLOCK_CONTROLS,
    CLOSE_PLAYER,
}
