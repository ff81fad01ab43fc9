/*
 * Gives one value either of two click behaviours. When isUrl is set, it asks the system to open
 * the value with a view intent. Otherwise it copies the value to the clipboard as text.
 */
package de.brasatra.hdsky.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

private class DetailLinkRowAction(
    private val isUrl: Boolean,
    private val clipboard: ClipboardManager,
    private val value: String,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // isUrl is fixed at construction, so every click on one instance takes the same branch.
        if (isUrl) {
            // Failures such as a missing handler for the link are ignored.
            runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(value))) }
        } else {
            clipboard.setText(AnnotatedString(value))
        }
    }
}
