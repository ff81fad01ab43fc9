/*
 * Builds a TvHybridController that shares the view model's API, coroutine scope, mutable state and
 * stores, and uses small view model callbacks.
 */
package de.brasatra.hdsky.ui

import android.app.Application

import androidx.lifecycle.viewModelScope

internal class TvHybridFactory(
    private val application: Application,
    private val viewModel: EmbyViewModel,
) : () -> TvHybridController {
    /**
     * Each call creates a new controller, and its session provider reads viewModel.session on
     * every use, so it sees later session changes.
     */
    override fun invoke(): TvHybridController =
        TvHybridController(
            context = application,
            api = viewModel.api,
            scope = viewModel.viewModelScope,
            state = viewModel._state,
            session = HybridSessionProvider(viewModel),
            settings = viewModel.librarySettingsStore,
            direct = HybridLoadLibraries(viewModel),
            cache = viewModel.mediaCacheStore,
            onLibrariesLoaded = HybridLoaded(viewModel),
        )
}
