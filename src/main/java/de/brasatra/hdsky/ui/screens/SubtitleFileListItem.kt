/*
 * Lazy-list item that shows one button to empty the shared files state, enabled only while busy is
 * false.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import de.brasatra.hdsky.data.PublicSubtitleFile
import de.brasatra.hdsky.ui.tv.TvButton

/** Button that clears the listed files. */
internal class SubtitleFileListItem(
    private val files: MutableState<List<PublicSubtitleFile>>,
    private val busy: MutableState<Boolean>,
) {
    @Composable
    internal fun LazyItemScope.Item() {
        // Only the files list is reset; busy is read here but never written.
        TvButton(
            { files.value = emptyList() },
            enabled = !busy.value,
            content = { Text("返回结果") },
        )
    }
}
