/*
 * Builds the top toolbar for the downloader detail screen, plus the selection helpers it relies
 * on. Small private accessors read and write Compose MutableState holders for the selection, menu
 * and edit state. toggleSelection uses these accessors to add or remove one name in the selected
 * set. NormalDetailToolbar lays out a single row: a back button, upload and download speed
 * readouts, a flexible spacer, then refresh, filter and add-torrent buttons. Each button passes
 * its click to a callback supplied by the caller.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.model.DownloaderTaskEditKind
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyDanger
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.tv.TvIconButton

/**
 * Each accessor only unwraps or assigns value. Writing to a MutableState makes composables that
 * read it recompose.
 */
private fun isSelecting(state: MutableState<Boolean>) = state.value
private fun setSelecting(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun selectedNames(state: MutableState<Set<String>>) = state.value
private fun isMenuOpen(state: MutableState<Boolean>) = state.value
private fun setMenuOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun pendingEditTasks(state: MutableState<List<String>>) = state.value
private fun editKind(state: MutableState<DownloaderTaskEditKind?>) = state.value

// Enters selection mode and adds or removes the given name.
internal fun toggleSelection(
    selecting: MutableState<Boolean>,
    names: MutableState<Set<String>>,
    name: String
) {
    setSelecting(selecting, true)
    // The membership test chooses between removing and adding. With {"a","b"} and name "a", the
    // new set is {"b"}. With name "c", it becomes {"a","b","c"}. Selection mode stays on even
    // after the last name is removed, which leaves an empty set.
    setSelectedNames(
        names,
        if (selectedNames(names).contains(name)) selectedNames(names) - name else selectedNames(names) + name
    )
}

@Composable
internal fun NormalDetailToolbar(
    uploadSpeed: Long,
    downloadSpeed: Long,
    refreshing: Boolean,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onOpenFilter: () -> Unit,
    onOpenAddTorrent: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        TvIconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = HDSkyText)
        }
        // Each raw Long speed goes to DetailSpeedLine with its own arrow icon and tint colour.
        DetailSpeedLine(Icons.Filled.ArrowUpward, uploadSpeed, HDSkyCyan)
        Spacer(Modifier.width(14.dp))
        DetailSpeedLine(Icons.Filled.ArrowDownward, downloadSpeed, HDSkyDanger)
        // The weighted spacer takes all leftover width, which pushes the refresh, filter and add
        // buttons to the end of the row.
        Spacer(Modifier.weight(1f))
        // Disabling the button while refreshing blocks repeated refresh requests. The spinner
        // takes the icon's place until refreshing turns false.
        TvIconButton(onClick = onRefresh, enabled = !refreshing) {
            if (refreshing) {
                CircularProgressIndicator(modifier = Modifier.size(19.dp), color = HDSkyCyan, strokeWidth = 2.dp)
            } else {
                Icon(Icons.Filled.Refresh, "刷新", tint = HDSkyText)
            }
        }
        TvIconButton(onClick = onOpenFilter) {
            Icon(Icons.Filled.FilterList, "过滤", tint = HDSkyText)
        }
        TvIconButton(onClick = onOpenAddTorrent) {
            Icon(Icons.Filled.Add, "添加种子", tint = HDSkyText)
        }
    }
}
