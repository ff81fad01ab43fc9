/*
 * Builds a TvLibraryOrderBinding each time it is invoked, wired to the view model's scope,
 * preferences, library settings store and state flow.
 */
package de.brasatra.hdsky.ui

import android.app.Application

import androidx.lifecycle.viewModelScope

class LibraryOrderBindingFactory(
    private val application: Application,
    private val viewModel: EmbyViewModel
) : () -> TvLibraryOrderBinding {
    /**
     * The session is passed as a provider, so it is read when needed rather than fixed here.
     */
    override fun invoke(): TvLibraryOrderBinding =
        TvLibraryOrderBinding(
            context = application,
            scope = viewModel.viewModelScope,
            preferences = viewModel.preferences,
            store = viewModel.librarySettingsStore,
            state = viewModel._state,
            session = LibraryOrderSessionProvider(viewModel)
        )
}
