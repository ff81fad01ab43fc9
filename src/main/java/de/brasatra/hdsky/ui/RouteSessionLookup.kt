/*
 * Returns the view model's current session at call time, which may be null.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbySession

internal class RouteSessionLookup(private val model: EmbyViewModel) : () -> EmbySession? {
    override fun invoke(): EmbySession? = model.session
}
