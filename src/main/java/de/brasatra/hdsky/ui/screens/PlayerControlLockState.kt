/*
 * Lock state of the player controls and the callbacks that change it.
 */
package de.brasatra.hdsky.ui.screens

data class PlayerControlLockState(
    val locked: Boolean,
    val unlockControlVisible: Boolean,
    val toggle: () -> Unit,
    val unlock: () -> Unit,
    val showUnlockControl: () -> Unit,
)
