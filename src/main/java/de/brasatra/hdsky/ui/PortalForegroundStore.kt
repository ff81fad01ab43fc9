package de.brasatra.hdsky.ui

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * A single process-wide flag. It starts true, so readers see active until something sets it false.
 */
object PortalForegroundStore {
    val active = MutableStateFlow(true)
}
