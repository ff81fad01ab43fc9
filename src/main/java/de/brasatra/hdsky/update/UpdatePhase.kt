/*
 * Enumerates update states: checking, downloading, verifying, installing, and error outcomes.
 */
package de.brasatra.hdsky.update

enum class UpdatePhase {
    IDLE,
    CHECKING,
    AVAILABLE,
    DOWNLOADING,
    VERIFYING,
    READY_TO_INSTALL,
    AWAITING_INSTALL_PERMISSION,
    INSTALLING,
    UP_TO_DATE,
    ERROR,
}
