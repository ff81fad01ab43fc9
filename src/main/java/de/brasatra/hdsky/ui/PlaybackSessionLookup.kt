/*
 * Returns the view model's current session on each call, which may be null.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbySession

internal class PlaybackSessionLookup(private val model: EmbyViewModel) : () -> EmbySession? {
    override fun invoke(): EmbySession? = model.session
}
