/*
 * Draws the daily check-in status icon from a single flag: a mint outlined check circle once
 * complete, otherwise a cyan outlined calendar, padded 10 dp.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyMint

internal class DailyCheckinIconContent(private val complete: Boolean) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(
            if (complete) Icons.Outlined.CheckCircle else Icons.Outlined.CalendarMonth,
            contentDescription = null,
            modifier = Modifier.padding(10.dp),
            tint = if (complete) HDSkyMint else HDSkyCyan,
        )
    }
}
