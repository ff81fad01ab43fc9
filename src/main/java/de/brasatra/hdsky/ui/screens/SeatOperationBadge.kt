/*
 * Draws a one-line pill badge, and every size, color and font setting depends on highlighted. A
 * highlighted badge is brighter, uses 10 sp ExtraBold centred text and sizes to its label, between
 * 28 dp and the given width. A plain badge has exactly the given width, with 7 sp Bold text
 * starting at the left edge. Text never wraps, and a label that is too long is clipped.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyText

/** Pill-shaped single-line badge; highlighted badges shrink to fit up to [width]. */
@Composable
fun OperationBadge(
    label: String,
    width: Dp,
    highlighted: Boolean
) {
    // A highlighted label "OK" gets a badge about its text width plus 20 dp of padding, but never
    // narrower than 28 dp. The 999 dp corner radius is clamped to half the badge height, so the
    // ends are fully round.
    Surface(
        modifier = Modifier
            .padding(top = 6.dp)
            .then(
                if (highlighted) Modifier.widthIn(min = 28.dp, max = width)
                else Modifier.width(width)
            ),
        shape = RoundedCornerShape(999.dp),
        color = if (highlighted) HDSkyCyan.copy(alpha = 0.14f) else Color(0xED091A29),
        border = BorderStroke(1.dp, HDSkyCyan.copy(alpha = if (highlighted) 0.8f else 0.42f))
    ) {
        // On plain badges, fillMaxWidth lets TextAlign.Start place the text against the left
        // inset. Highlighted text wraps its own content, so the Surface width follows the label.
        Text(
            text = label,
            modifier = (if (highlighted) Modifier else Modifier.fillMaxWidth())
                .padding(
                    horizontal = if (highlighted) 10.dp else 4.dp,
                    vertical = if (highlighted) 5.dp else 4.dp
                ),
            color = if (highlighted) HDSkyText else HDSkyCyan,
            fontSize = if (highlighted) 10.sp else 7.sp,
            fontWeight = if (highlighted) FontWeight.ExtraBold else FontWeight.Bold,
            textAlign = if (highlighted) TextAlign.Center else TextAlign.Start,
            overflow = TextOverflow.Clip,
            softWrap = false,
            maxLines = 1
        )
    }
}
