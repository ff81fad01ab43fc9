/*
 * Shows a message string as a small fixed-color line in a lazy list, inset 16 dp on each side to
 * line up with the track card.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.EmbyMusicMessageText(message: String) {
    Text(message, modifier = Modifier.padding(horizontal = 16.dp), color = Color(0xFFFF9A9A), fontSize = 12.sp)
}
