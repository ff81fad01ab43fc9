/*
 * Directional and activate commands for navigating a disc's original menu.
 */
package de.brasatra.hdsky.ui.screens

enum class OriginalMenuAction {
    ACTIVATE,
    UP,
    DOWN,
    LEFT,
    RIGHT,
}
