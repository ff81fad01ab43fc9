/*
 * Turns a boolean toggle into an option-setter call that is always fixed to the FIRST_LAST_PIECE
 * option.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.data.QbTorrentOption

private class FirstLastPieceSetter(private val onSetOption: (QbTorrentOption, Boolean) -> Unit) :
    (Boolean) -> Unit {
    override fun invoke(value: Boolean) =
        onSetOption(QbTorrentOption.FIRST_LAST_PIECE, value)
}
