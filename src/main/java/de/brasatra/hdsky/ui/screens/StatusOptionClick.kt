/*
 * Reports a fixed status filter option to onSetStatusFilter and, unlike the sort handler, closes
 * no menu.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.DownloadFilterStatus

private class StatusOptionClick(
    private val onSetStatusFilter: (DownloadFilterStatus) -> Unit,
    private val option: DownloadFilterStatus,
) : () -> Unit {
    override fun invoke() {
        onSetStatusFilter(option)
    }
}
