/*
 * A callback that passes the reverse flag unchanged to setReverse on the view model.
 */
package de.brasatra.hdsky.ui

internal class SetReverseAction(private val viewModel: DownloaderViewModel) : (Boolean) -> Unit {
    override fun invoke(reverse: Boolean) {
        viewModel.setReverse(reverse)
    }
}
