/*
 * Forwards a route name and server URL input to the view model's addRoute.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.ui.EmbyViewModel

internal class AddRouteFunction(private val viewModel: EmbyViewModel) : (String, String) -> Unit { override fun invoke(routeName: String, serverUrlInput: String) { viewModel.addRoute(routeName, serverUrlInput) } }
