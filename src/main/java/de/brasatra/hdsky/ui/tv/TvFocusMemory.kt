/*
 * Mutable holder for the last focused control and a pending-restore flag.
 */
package de.brasatra.hdsky.ui.tv

class TvFocusMemory {
    var lastControl: Int? = null
    var restorePending: Boolean = true
}
