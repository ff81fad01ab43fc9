/*
 * Shows a fixed message as a lazy-list item: a full-width card with rounded corners and fixed
 * background and text colors.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class MessageCard(
    private val message: String,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Padding comes before fillMaxWidth, so the card fills the width left after 16 dp on each
        // side.
        Surface(
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            color = Color(0xFF3C2026),
        ) {
            Text(
                text = message,
                modifier = Modifier.padding(14.dp),
                color = Color(0xFFFFA2A9),
            )
        }
    }
}
