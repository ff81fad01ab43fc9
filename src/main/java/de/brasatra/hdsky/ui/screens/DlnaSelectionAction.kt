/*
 * Binds one DlnaDevice to a selection handler, as a callback that takes no arguments.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.cast.DlnaDevice

private class DlnaSelectionAction(
    private val onSelectDlna: (DlnaDevice) -> Unit,
    private val device: DlnaDevice,
) : () -> Unit {
    override fun invoke() {
        onSelectDlna(device)
    }
}
