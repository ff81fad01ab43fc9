/*
 * Checks on each call whether the view model still holds the session captured at construction.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbySession

internal class SearchSessionMatch(
    private val model: EmbyViewModel,
    private val session: EmbySession,
) : () -> Boolean {
    override fun invoke(): Boolean = model.session == session
}
