/*
 * Draws the full-width "Alle Quellen" button at the head of the source list. Its click is
 * delegated to SourceSelectClick, which gets the same source and selectSource states as the source
 * rows.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

// First list entry, placed above the individual sources.
@Composable
internal fun LazyItemScope.SourceSelectItem(
    source: MutableState<String>,
    selectSource: MutableState<Boolean>,
) {
    TextButton(
        onClick = SourceSelectClick(source, selectSource),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text("Alle Quellen")
    }
}
