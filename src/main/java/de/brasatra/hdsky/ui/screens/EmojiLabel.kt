/*
 * Shows a smiley emoji as a label, at 18 sp when compact and 21 sp otherwise.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal class EmojiLabel(private val compact: Boolean) {
    @Composable
    operator fun invoke() {
        Text("😊", fontSize = if (compact) 18.sp else 21.sp)
    }
}
