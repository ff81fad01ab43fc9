/*
 * Renders a full-width, bordered panel as a lazy-list item for when there is nothing to list, and
 * picks its message from the UI state.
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
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanel

internal class EmptyStateSurface(private val state: EmbyUiState) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Surface(
            modifier = Modifier.padding(horizontal = 16.dp).fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = HDSkyPanel,
            border = BorderStroke(1.dp, HDSkyLine),
        ) {
            // In search mode the text says no media matched; otherwise it says there are no
            // libraries to show, so one panel covers both empty cases.
            Text(
                if (state.searchMode) "没有匹配的媒体。" else "没有可显示的媒体库。",
                modifier = Modifier.padding(16.dp),
                color = HDSkyMuted,
            )
        }
    }
}
