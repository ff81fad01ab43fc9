package de.brasatra.hdsky.ui.screens

private class PlayerSettingsDialogLoadSubtitle(
    private val loadSubtitle: () -> Unit,
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // Runs loadSubtitle first, then dismisses the dialog.
        loadSubtitle()
        onDismiss()
    }
}
