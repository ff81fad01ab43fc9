/*
 * Runs the subtitle loader first and then dismisses the dialog, so loading is requested before the
 * dialog closes.
 */
package de.brasatra.hdsky.ui.screens

internal class PlayerSettingsDialogLoadSubtitle(
    private val loadSubtitle: () -> Unit,
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() {
        loadSubtitle()
        onDismiss()
    }
}
