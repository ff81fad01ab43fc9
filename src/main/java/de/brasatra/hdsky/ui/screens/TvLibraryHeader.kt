/*
 * Renders the header for a TV library screen: a centered title above a right-aligned sort button
 * that opens a dropdown listing every EmbySortMode. TvLibraryHeader passes its focus modifier
 * straight to TvSortBar, which puts it on the button. Picking an entry calls select with that mode
 * and closes the menu. The button shows mode.label, so its text changes only when the caller
 * passes a new mode back in. Opening the menu moves focus to its first entry.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

import de.brasatra.hdsky.model.EmbySortMode
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.tv.TvOutlinedButton
import de.brasatra.hdsky.ui.tv.TvDropdownMenuItem

@Composable
fun TvLibraryHeader(title: String, mode: EmbySortMode, select: (EmbySortMode) -> Unit, focus: Modifier) {
    // The Column fills the width but starts items at the left; the title centers itself by filling
    // the width too.
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(title, modifier = Modifier.fillMaxWidth().padding(8.dp), color = HDSkyText, textAlign = TextAlign.Center, style = MaterialTheme.typography.titleLarge)
        TvSortBar(mode, select, focus)
    }
}


@Composable
fun TvSortBar(mode: EmbySortMode, select: (EmbySortMode) -> Unit, modifier: Modifier = Modifier) {
    // Remembered, so the menu's open state survives recomposition.
    val expanded = remember { mutableStateOf(false) }
    // Attached only to the first menu item below.
    val first = remember { FocusRequester() }
    // Once the menu opens, wait one frame so the first item exists before focusing it
    LaunchedEffect(expanded.value) {
        // Closing the menu also restarts this effect, so it returns here without touching focus.
        if (!expanded.value) return@LaunchedEffect
        withFrameNanos { }
        // requestFocus fails if the requester is not yet attached to an item; runCatching swallows
        // that, so the menu still opens with default focus.
        runCatching { first.requestFocus() }
    }
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
        Box(contentAlignment = Alignment.TopStart) {
            // The caller's modifier goes on the button, not the Row, so focus targets the button
            // itself.
            TvOutlinedButton({ expanded.value = true }, modifier = modifier) {
                Text(mode.label)
            }
            DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }, offset = DpOffset(0.dp, 4.dp)) {
                // The declaration order of EmbySortMode sets the menu order, and whichever mode
                // comes first receives the initial focus.
                EmbySortMode.values().forEachIndexed { index, item ->
                    TvDropdownMenuItem(text = { Text(text = item.label) }, onClick = { select(item); expanded.value = false }, modifier = if (index == 0) Modifier.focusRequester(first) else Modifier)
                }
            }
        }
    }
}
