/*
 * Looks up viewModel.hybrid.repository each time it is invoked instead of capturing it once.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.TvHybridRepository

class PagePrefetchRepositoryProvider(
    private val viewModel: EmbyViewModel
) : () -> TvHybridRepository {
    override fun invoke(): TvHybridRepository = viewModel.hybrid.repository
}
