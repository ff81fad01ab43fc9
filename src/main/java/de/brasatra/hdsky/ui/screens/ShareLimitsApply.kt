/*
 * When invoked, builds one ShareLimits command from three text states. The ratio is parsed as a
 * double, and both minute limits go through toLimitLong.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.model.QbTorrentInfoCommand

private class ShareLimitsApply(
    private val onInfoAction: (QbTorrentInfoCommand) -> Unit,
    private val ratioLimit: MutableState<String>,
    private val seedingTime: MutableState<String>,
    private val inactiveSeedingTime: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        onInfoAction(
            QbTorrentInfoCommand.ShareLimits(
                ratioLimit = ratioLimit.value.toDoubleOrNull() ?: -2.0,
                seedingTimeLimitMinutes = seedingTime.value.toLimitLong(),
                inactiveSeedingTimeLimitMinutes = inactiveSeedingTime.value.toLimitLong(),
            ),
        )
    }
}
