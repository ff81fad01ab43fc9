/*
 * Switch callback that passes the new value to onSetOption, tagged with
 * QbTorrentOption.FIRST_LAST_PIECE.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.data.QbTorrentOption

private class QbInfoTabFirstLastPiece(
    private val onSetOption: (QbTorrentOption, Boolean) -> Unit
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        onSetOption(QbTorrentOption.FIRST_LAST_PIECE, value)
    }
}
