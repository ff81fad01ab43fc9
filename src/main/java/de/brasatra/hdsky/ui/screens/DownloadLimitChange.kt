/*
 * Text-field callback that stores each edited download limit string, unparsed, in shared Compose
 * state.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

private class DownloadLimitChange(private val downloadLimit: MutableState<String>) : (String) -> Unit {
    override fun invoke(limit: String) {
        downloadLimit.value = limit
    }
}
