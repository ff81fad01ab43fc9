/*
 * Builds an EmbyMediaActions each time it is invoked, giving it the application context, the view
 * model's API and scope, and small adapter objects for the session, state updates and errors.
 */
package de.brasatra.hdsky.ui

import android.app.Application

import androidx.lifecycle.viewModelScope

internal class MediaActionsFactory(
    private val application: Application,
    private val viewModel: EmbyViewModel
) : () -> EmbyMediaActions {
    override fun invoke(): EmbyMediaActions =
        EmbyMediaActions(
            context = application,
            api = viewModel.api,
            scope = viewModel.viewModelScope,
            sessionProvider = MediaActionsSessionProvider(viewModel),
            updateState = MediaActionsStateUpdater(viewModel),
            showError = MediaActionsErrorReporter(viewModel)
        )
}
