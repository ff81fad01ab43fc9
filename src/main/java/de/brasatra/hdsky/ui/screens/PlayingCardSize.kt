package de.brasatra.hdsky.ui.screens

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Card sizes: MINI on the table seats (it fits the seats' 36dp card row), TABLE, and HERO for the own hand.
 */
enum class PlayingCardSize(val width: Dp, val height: Dp, val corner: Dp) {
    MINI(24.dp, 34.dp, 4.dp),
    TABLE(38.dp, 54.dp, 6.dp),
    HERO(54.dp, 76.dp, 8.dp),
}
