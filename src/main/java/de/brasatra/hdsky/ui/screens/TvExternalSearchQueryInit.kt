/*
 * Creates a new mutable state holding an empty string, so at first no search term counts as
 * submitted.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** 已提交的搜索词。 */
internal object TvExternalSearchQueryInit : () -> MutableState<String> {
    override operator fun invoke() = mutableStateOf("")
}
