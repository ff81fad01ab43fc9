/*
 * Keeps only digit characters of the entered text in the upload-limit state.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

private class UploadLimitFilter(
    private val uploadLimit: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        // For example, "1a2 " is stored as "12", and input without digits stores an empty string.
        uploadLimit.value = value.filter { it.isDigit() }
    }
}
