/*
 * Shows a message string as small text inside a rounded, bordered panel, as one item of a lazy
 * list, with the text padded 14dp from the border.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.BorderStroke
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
import androidx.compose.ui.unit.sp

import de.brasatra.hdsky.ui.HDSkyPanel

@Composable
fun LazyItemScope.MusicMessageItem(message: String) {
    // Padding comes before fillMaxWidth, so the panel fills the item width minus 16dp on each side
    // instead of reaching the edges.
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = HDSkyPanel,
        border = BorderStroke(1.dp, Color(0x66FF8D93)),
        modifier = Modifier
            .padding(horizontal = 16.dp)
            .fillMaxWidth(),
    ) {
        Text(message, color = Color(0xFFFF9A9A), fontSize = 12.sp, modifier = Modifier.padding(14.dp))
    }
}
