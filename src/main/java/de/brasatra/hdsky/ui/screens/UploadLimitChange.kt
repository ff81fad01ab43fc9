/*
 * Text-field callback that stores each edited upload limit string, unparsed, in shared Compose
 * state.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

private class UploadLimitChange(private val uploadLimit: MutableState<String>) : (String) -> Unit {
    override fun invoke(limit: String) {
        uploadLimit.value = limit
    }
}
