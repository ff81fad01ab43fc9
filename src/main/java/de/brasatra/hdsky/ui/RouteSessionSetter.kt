/*
 * Replaces the view model's current session, overwriting any previous value.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbySession

internal class RouteSessionSetter(private val model: EmbyViewModel) : (EmbySession) -> Unit {
    override fun invoke(value: EmbySession) {
        model.session = value
    }
}
