/*
 * Copies the UI state with just the detail-loading flag cleared.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.SiteResourcesUiState

internal val ClearOpenDetailState: (SiteResourcesUiState) -> SiteResourcesUiState = { current ->
    current.copy(
        detailLoading = false
    )
}
