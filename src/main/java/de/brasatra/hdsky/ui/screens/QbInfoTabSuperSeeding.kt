/*
 * Switch callback that passes the new value to onSetOption, tagged with
 * QbTorrentOption.SUPER_SEEDING.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.data.QbTorrentOption

private class QbInfoTabSuperSeeding(
    private val onSetOption: (QbTorrentOption, Boolean) -> Unit
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        onSetOption(QbTorrentOption.SUPER_SEEDING, value)
    }
}
