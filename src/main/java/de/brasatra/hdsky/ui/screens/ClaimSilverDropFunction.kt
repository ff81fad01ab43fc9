/*
 * Wraps the silver-drop claim as a suspending function object, usable wherever a suspend
 * (EmbySilverDropClaimRequest) -> EmbySilverDropClaimResult is expected.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.model.EmbySilverDropClaimRequest
import de.brasatra.hdsky.model.EmbySilverDropClaimResult

internal class ClaimSilverDropFunction(
    private val portalApi: PortalApi,
    private val onSilverDropClaimed: () -> Unit,
) : suspend (EmbySilverDropClaimRequest) -> EmbySilverDropClaimResult {
    override suspend fun invoke(request: EmbySilverDropClaimRequest): EmbySilverDropClaimResult {
        // Whether and when onSilverDropClaimed runs is decided inside claimSilverDrop.
        return claimSilverDrop(portalApi, onSilverDropClaimed, request)
    }
}
