/*
 * Binds one route to a removal callback that receives only the route's id when invoked.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyRoute

private class EmbyRouteRemoveAction(
    private val onRemove: (String) -> Unit,
    private val route: EmbyRoute,
) : () -> Unit {
    override fun invoke() = onRemove(route.id)
}
