/*
 * Adds one lazy-list row that shows an error message in small type and a fixed light red.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private fun LazyListScope.ErrorTextItem(error: String) {
    item {
        Text(
            text = error,
            modifier = Modifier.padding(horizontal = 16.dp),
            color = Color(0xFFFF9A9A),
            fontSize = 12.sp,
        )
    }
}
