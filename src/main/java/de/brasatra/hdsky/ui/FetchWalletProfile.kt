/*
 * Wraps the view model's API wallet call as a suspendable function that returns a portal profile.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.PortalProfile

internal class FetchWalletProfile(private val model: PortalViewModel) : suspend () -> PortalProfile {
    override suspend fun invoke(): PortalProfile = model.api.wallet()
}
