package de.brasatra.hdsky.ui.screens

/**
 * Back either unlocks the locked controls or closes the player.
 */
enum class PlayerBackAction {
    UNLOCK_CONTROLS,
    CLOSE_PLAYER,
}

/** Locked controls are unlocked first; otherwise back closes the player. */
fun playerBackAction(controlsLocked: Boolean): PlayerBackAction =
    if (controlsLocked) PlayerBackAction.UNLOCK_CONTROLS else PlayerBackAction.CLOSE_PLAYER
