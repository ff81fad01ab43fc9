/*
 * Maps a route to its url, usable as a function value.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyRoute

private object EmbyRouteUrl : (EmbyRoute) -> String {
    override fun invoke(route: EmbyRoute) = route.url
}
