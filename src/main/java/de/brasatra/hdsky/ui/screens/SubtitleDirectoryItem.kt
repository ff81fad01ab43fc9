/*
 * Draws a full-width button that moves the open directory one level up, and disables it while busy
 * is true.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.fillMaxWidth
import de.brasatra.hdsky.ui.tv.TvButton
import java.io.File

@Composable
internal fun LazyItemScope.SubtitleDirectoryItem(directory: MutableState<File?>, busy: MutableState<Boolean>) {
    // At a filesystem root parentFile is null, which clears the directory, so the picker shows the
    // storage roots list again.
    TvButton({ directory.value = directory.value?.parentFile }, Modifier.fillMaxWidth(), !busy.value) {
        Text("⬆ 上级目录")
    }
}
