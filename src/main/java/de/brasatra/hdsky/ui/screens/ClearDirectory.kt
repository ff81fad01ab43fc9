/*
 * Clears the chosen directory to null, so no folder is open.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import java.io.File

private fun clearDirectory(directory: MutableState<File?>) {
    directory.value = null
}
