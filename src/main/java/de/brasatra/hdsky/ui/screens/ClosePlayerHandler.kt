/*
 * Calls the view model's closePlayer whenever it is invoked.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.ui.EmbyViewModel

internal class ClosePlayerHandler(private val viewModel: EmbyViewModel) : () -> Unit { override fun invoke() { viewModel.closePlayer() } }
