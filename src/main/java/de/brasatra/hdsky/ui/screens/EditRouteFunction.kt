/*
 * Forwards a route id, name and server URL input to the view model's editRoute.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.ui.EmbyViewModel

internal class EditRouteFunction(private val viewModel: EmbyViewModel) : (String, String, String) -> Unit { override fun invoke(routeId: String, routeName: String, serverUrlInput: String) { viewModel.editRoute(routeId, routeName, serverUrlInput) } }
