/*
 * Selects which of two sessions a logout applies to.
 */
package de.brasatra.hdsky.ui.screens

internal enum class LogoutTarget {
    PORTAL,
    EMBY
}
