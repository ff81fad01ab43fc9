/*
 * Returns the view model's current session, possibly null, each time it is invoked.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbySession

class LibraryOrderSessionProvider(
    private val viewModel: EmbyViewModel
) : () -> EmbySession? {
    override fun invoke(): EmbySession? = viewModel.session
}
