/*
 * Wraps one fixed string as a no-argument click callback that, when invoked, puts that string on
 * the Compose clipboard as text.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

private class CopyableRowCopyAction(private val clipboard: ClipboardManager, private val value: String) : () -> Unit {
    override fun invoke() {
        clipboard.setText(AnnotatedString(value))
    }
}
