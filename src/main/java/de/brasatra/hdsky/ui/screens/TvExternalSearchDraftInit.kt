/*
 * Creates a new mutable state for the search field's draft text, starting empty.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** 输入框草稿。 */
internal object TvExternalSearchDraftInit : () -> MutableState<String> {
    override operator fun invoke() = mutableStateOf("")
}
