package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.ui.EmbyViewModel

/**
 * Reloads every server and asks the view model to refresh.
 */
internal class TvMultiEmbyRefresh(
    private val viewModel: EmbyViewModel,
    private val refreshOriginDelegate: MutableState<String?>,
    private val refreshDelegate: MutableIntState,
) : () -> Unit {
    override operator fun invoke() {
        // Manual refresh of all servers: drop the single-server filter first,
        // so the feed reloads every configured server.
        refreshOriginDelegate.value = null
        // The counter rises by one on each press, for example 3 becomes 4, so repeated refreshes
        // never store the same value.
        val refreshCount = refreshDelegate.intValue; refreshDelegate.intValue = refreshCount + 1
        viewModel.refresh()
    }
}
