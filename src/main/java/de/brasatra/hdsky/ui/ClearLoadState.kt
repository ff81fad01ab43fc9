/*
 * Copies the UI state with its loading and refreshing flags cleared.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.SiteResourcesUiState

internal val ClearLoadState: (SiteResourcesUiState) -> SiteResourcesUiState = { current ->
    current.copy(
        loading = false,
        refreshing = false
    )
}
