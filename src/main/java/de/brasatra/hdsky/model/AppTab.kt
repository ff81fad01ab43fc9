/*
 * Lists the seven app tabs; declaration order fixes each ordinal.
 */
package de.brasatra.hdsky.model

enum class AppTab {
    HOME,
    GAMES,
    CHAT,
    WATCH,
    RESOURCES,
    PROFILE,
    WALLET,
}
