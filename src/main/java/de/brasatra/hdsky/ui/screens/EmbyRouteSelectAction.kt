/*
 * Binds one route to a selection callback that receives only its id.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyRoute

private class EmbyRouteSelectAction(
    private val onSelect: (String) -> Unit,
    private val route: EmbyRoute,
) : () -> Unit {
    override fun invoke() = onSelect(route.id)
}
