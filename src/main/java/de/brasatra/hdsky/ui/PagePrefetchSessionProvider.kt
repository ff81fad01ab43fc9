/*
 * Gives page prefetching the view model's current session, possibly null, on each call.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbySession

class PagePrefetchSessionProvider(
    private val viewModel: EmbyViewModel
) : () -> EmbySession? {
    override fun invoke(): EmbySession? = viewModel.session
}
