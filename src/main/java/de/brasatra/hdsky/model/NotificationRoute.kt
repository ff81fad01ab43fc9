/*
 * Closed set of notification targets; Game points at one round by kind and id.
 */
package de.brasatra.hdsky.model

sealed interface NotificationRoute {
    data class Game(val kind: GameKind, val roundId: Long) : NotificationRoute
}
