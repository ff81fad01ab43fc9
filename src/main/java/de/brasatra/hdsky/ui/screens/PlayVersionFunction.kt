/*
 * No-argument function object that plays the media item fixed at construction through the view
 * model.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.ui.EmbyViewModel

private class PlayVersionFunction(
    private val viewModel: EmbyViewModel,
    private val item: EmbyMediaItem,
) : () -> Unit {
    override fun invoke() {
        viewModel.playVersion(item)
    }
}
