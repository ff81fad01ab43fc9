/*
 * Draws back and next buttons that move a shared page index by one. It reads the total count and
 * the current rows only to decide whether next is enabled, and it never writes them.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.ui.tv.TvButton

@Composable
fun LazyItemScope.TvExternalLibraryPager(
    page: MutableIntState,
    count: MutableState<Int?>,
    rows: MutableState<List<EmbyMediaItem>>,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Disabled on page zero, so this button never drives the index negative.
        TvButton(
            onClick = {
                page.intValue -= 1
            },
            enabled = page.intValue > 0,
        ) {
            Text("‹ Zurück")
        }
        // With a known total of 50, page 1 enables next because 48 < 50, but page 2 does not.
        TvButton(
            onClick = {
                page.intValue += 1
            },
            // Without a known total, a full page of 24 suggests more results follow
            enabled = if (count.value != null) {
                (page.intValue + 1) * 24 < count.value!!
            } else {
                rows.value.size == 24
            },
        ) {
            Text("Weiter ›")
        }
    }
}
