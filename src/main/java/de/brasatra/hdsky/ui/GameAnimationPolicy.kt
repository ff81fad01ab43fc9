/*
 * Decides from the game kind and action name whether an action plays an animation.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.GameKind

fun shouldAnimateGameAction(kind: GameKind, action: String): Boolean = when (kind) {
    GameKind.ZHAJINHUA -> action !in setOf("start", "join", "status")
    GameKind.SHOWHAND -> action !in setOf("start", "join", "status")
    GameKind.TENHALF -> action == "hit"
    else -> false
}
