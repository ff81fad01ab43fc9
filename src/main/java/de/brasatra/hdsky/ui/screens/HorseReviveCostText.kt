/*
 * Renders the revive label as a fixed prefix followed by the horse's revive cost after
 * formatNumber, in the HDSkyText colour. It takes a RowScope so it can be passed as row content.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.model.HorseSnapshot
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.formatNumber

internal class HorseReviveCostText(private val horse: HorseSnapshot) {
        @Composable operator fun invoke(rowScope: RowScope) = Text("复活 · ${formatNumber(horse.horse.reviveCost)}", color = HDSkyText)
    }
