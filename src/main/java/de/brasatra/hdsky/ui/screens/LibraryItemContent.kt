/*
 * Renders one library entry of a lazy list as a rounded, bordered panel showing the library's
 * name. Selecting the panel passes that library to onOpenLibrary. The entry is looked up by index
 * in the list captured at construction. That list must therefore be the one the lazy list was
 * built from, or indices can point at the wrong library or out of range.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.model.EmbyLibrary
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyPanel
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.tv.tvClickable

internal class LibraryItemContent(
    private val items: List<EmbyLibrary>,
    private val onOpenLibrary: (EmbyLibrary) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val library = items.get(index)
        // tvClickable on the Surface makes the whole panel the selectable target, and the lambda
        // captures this particular library.
        Surface(
            modifier = Modifier.tvClickable { onOpenLibrary(library) },
            shape = RoundedCornerShape(14.dp),
            color = HDSkyPanel,
            border = BorderStroke(1.dp, HDSkyLine),
        ) {
            // The name is limited to one line and cut with an ellipsis, so long names keep every
            // panel the same height.
            Text(
                text = library.name,
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 9.dp),
                color = HDSkyText,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
