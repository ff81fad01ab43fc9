/*
 * Asks the view model to test the routes whenever it is invoked.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.ui.EmbyViewModel

internal class TestRoutesAction(private val viewModel: EmbyViewModel) : () -> Unit { override fun invoke() { viewModel.testRoutes() } }
