/*
 * Handles dismissal of the subtitle picker in two steps.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import java.io.File

internal fun dismissSubtitlePicker(directory: MutableState<File?>, onDismiss: () -> Unit) {
    // Inside a folder, dismissing returns to the storage roots list, and only a second dismiss at
    // the roots closes the picker.
    if (directory.value != null) {
        directory.value = null
    } else {
        onDismiss()
    }
}
