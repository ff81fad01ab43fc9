/*
 * Exposes the view model's ensureCurrentRoute as a function from a session to its route list.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbyRoute
import de.brasatra.hdsky.model.EmbySession

private class EnsureRouteProvider(
    private val viewModel: EmbyViewModel,
) : (EmbySession) -> List<EmbyRoute> {
    override fun invoke(session: EmbySession): List<EmbyRoute> =
        viewModel.ensureCurrentRoute(session)
}
