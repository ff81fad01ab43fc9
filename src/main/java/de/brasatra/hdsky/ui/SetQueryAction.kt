/*
 * A callback that passes the query text unchanged to setQuery on the view model.
 */
package de.brasatra.hdsky.ui

internal class SetQueryAction(private val viewModel: DownloaderViewModel) : (String) -> Unit {
    override fun invoke(query: String) {
        viewModel.setQuery(query)
    }
}
