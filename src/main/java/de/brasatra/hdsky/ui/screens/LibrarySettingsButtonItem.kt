/*
 * Draws the button that opens the library layout settings. Its click handler sets the shared
 * visibility flag to true.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class LibrarySettingsButtonItem(
    private val librarySettingsVisible: MutableState<Boolean>,
) {
    /**
     * remember keyed on the state object keeps one action instance until a different MutableState
     * is passed in.
     */
    @Suppress("ComposableLambdaParameterNaming")
    @Composable
    operator fun LazyItemScope.invoke() = EditLibraryLayoutButton(
        remember(librarySettingsVisible) { OpenLibrarySettingsAction(librarySettingsVisible) },
    )
}
