/*
 * Callback that copies one tracker's url to the clipboard, wrapped in an AnnotatedString because
 * ClipboardManager.setText takes that type.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import de.brasatra.hdsky.model.QbTracker

private class QbServerTabCopyUrl(
    private val clipboard: ClipboardManager,
    private val tracker: QbTracker
) : () -> Unit {
    override fun invoke() {
        clipboard.setText(AnnotatedString(tracker.url))
    }
}
