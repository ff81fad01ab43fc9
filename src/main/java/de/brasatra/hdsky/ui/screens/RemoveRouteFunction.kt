package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.ui.EmbyViewModel

/**
 * Removes the route by id through viewModel.removeRoute.
 */
internal class RemoveRouteFunction(private val viewModel: EmbyViewModel) : (String) -> Unit { override fun invoke(routeId: String) { viewModel.removeRoute(routeId) } }
