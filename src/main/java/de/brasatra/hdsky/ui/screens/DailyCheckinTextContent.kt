/*
 * Builds the daily check-in button label as a composable RowScope lambda, choosing text and color
 * from the link state and the estimated reward.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.model.DailyCheckin
import de.brasatra.hdsky.ui.HDSkyBackground
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.formatNumber

internal class DailyCheckinTextContent(
    private val linked: Boolean,
    private val checkin: DailyCheckin,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        Text(
            when {
                !linked -> "关联 Telegram 后签到"
                checkin.estimatedAmount > 0L -> "签到并领取 ${formatNumber(checkin.estimatedAmount)} 银元"
                else -> "立即签到"
            },
            color = if (linked) HDSkyBackground else HDSkyMuted,
        )
    }
}
