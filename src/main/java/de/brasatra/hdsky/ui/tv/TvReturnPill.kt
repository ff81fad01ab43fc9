/*
 * Draws a rounded, outlined back button: an arrow icon, a small gap, then the given label. It
 * hands clicks to onClick through TvOutlinedButton.
 */
package de.brasatra.hdsky.ui.tv

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun TvReturnPill(label: String, onClick: () -> Unit) {
    val shape = RoundedCornerShape(24.dp)
    // The white outline is drawn at 28% opacity, so it stays faint against the dark fill.
    val border = BorderStroke(
        width = 1.dp,
        color = Color.White.copy(alpha = 0.28f),
    )
    val colors = ButtonDefaults.outlinedButtonColors(
        containerColor = Color(0xE0172A38),
        contentColor = Color.White,
    )
    TvOutlinedButton(
        onClick = onClick,
        shape = shape,
        colors = colors,
        border = border,
    ) {
        // The icon has no content description because the label text beside it already names the
        // action.
        Icon(Icons.Default.ArrowBack, contentDescription = null)
        Spacer(Modifier.width(6.dp))
        Text(label)
    }
}
