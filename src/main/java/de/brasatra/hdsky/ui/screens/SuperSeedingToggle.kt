/*
 * Maps a switch state onto the super-seeding option and forwards both to the option-setting
 * callback.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.data.QbTorrentOption

private class SuperSeedingToggle(
    private val onSetOption: (QbTorrentOption, Boolean) -> Unit,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        onSetOption(QbTorrentOption.SUPER_SEEDING, enabled)
    }
}
