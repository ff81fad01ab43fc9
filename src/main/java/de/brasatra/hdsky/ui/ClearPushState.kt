/*
 * Copies the UI state with just the pushing flag cleared.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.SiteResourcesUiState

internal val ClearPushState: (SiteResourcesUiState) -> SiteResourcesUiState = { current ->
    current.copy(
        pushing = false
    )
}
