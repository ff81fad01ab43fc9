/*
 * Returns the view model's current session, or null, each time it is called.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbySession

private class LibrarySessionProvider(
    private val viewModel: EmbyViewModel,
) : () -> EmbySession? {
    override fun invoke(): EmbySession? = viewModel.session
}
