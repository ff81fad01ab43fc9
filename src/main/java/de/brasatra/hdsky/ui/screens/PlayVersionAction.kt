package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.ui.EmbyViewModel

/**
 * Plays the item captured when this action was built.
 */
internal class PlayVersionAction(private val viewModel: EmbyViewModel, private val item: EmbyMediaItem) : () -> Unit { override fun invoke() { viewModel.playVersion(item) } }
