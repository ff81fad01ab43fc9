/*
 * Holds the downloader task screen's delete and edit dialogs, plus the plain functions that
 * filter, sort and classify tasks. Each dialog keeps its inputs in remembered local state and
 * hands them back only through onConfirm. Dismissing a dialog sends nothing back. filteredTasks
 * relies on filterStatusForTask for its status filter. TaskEditDialog uses parseTaskTags twice:
 * once to decide whether confirm is enabled, and once to build the value it sends.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.brasatra.hdsky.model.DownloadFilterStatus
import de.brasatra.hdsky.model.DownloadSort
import de.brasatra.hdsky.model.DownloadTask
import de.brasatra.hdsky.model.DownloadTaskStatus
import de.brasatra.hdsky.model.DownloaderTaskEdit
import de.brasatra.hdsky.model.DownloaderTaskEditKind
import de.brasatra.hdsky.model.DownloaderUiState
import de.brasatra.hdsky.model.TaskDeleteOptions
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.tv.TvAlertDialog
import de.brasatra.hdsky.ui.tv.TvButton
import de.brasatra.hdsky.ui.tv.TvOutlinedTextField
import de.brasatra.hdsky.ui.tv.TvSwitch
import de.brasatra.hdsky.ui.tv.TvTextButton

/**
 * Lists every selected title and shows four switches. Confirm packs the switch values into one
 * TaskDeleteOptions. With an empty list the title reads (0) and confirm still works, so callers
 * decide whether to open it at all.
 */
@Composable
fun DeleteTasksDialog(
    tasks: List<DownloadTask>,
    onDismiss: () -> Unit,
    onConfirm: (TaskDeleteOptions) -> Unit
) {
    // Defaults are re-announce on and the other three off. remember keeps the choices across
    // recompositions, but they start over each time the dialog enters composition again.
    var reannounce by remember { mutableStateOf(true) }
    var deleteFilesWithoutSeeds by remember { mutableStateOf(false) }
    var includeSeeding by remember { mutableStateOf(false) }
    var deleteFiles by remember { mutableStateOf(false) }
    TvAlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("删除种子(${tasks.size})") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(5.dp)
            ) {
                // Titles have no count limit and each one is clipped to two lines. The outer
                // scrolling Column keeps the switches reachable below a long list.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant
                ) {
                    Column(
                        modifier = Modifier.padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        tasks.forEach { task ->
                            Text(
                                text = task.title,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
                DeleteOptionRow(
                    label = "删除前重新汇报",
                    checked = reannounce,
                    onCheckedChange = { reannounce = it }
                )
                DeleteOptionRow(
                    label = "无辅种则删除文件",
                    checked = deleteFilesWithoutSeeds,
                    onCheckedChange = { deleteFilesWithoutSeeds = it }
                )
                // This switch fills TaskDeleteOptions.includeSeedingTasks, and the one above fills
                // deleteFilesWithoutSeeds. The local names differ from the option fields, so keep
                // the mapping in the confirm handler in step.
                DeleteOptionRow(
                    label = "同时删除辅种",
                    checked = includeSeeding,
                    onCheckedChange = { includeSeeding = it }
                )
                // This switch maps directly to TaskDeleteOptions.deleteFiles, separate from the
                // no-seeds variant above.
                DeleteOptionRow(
                    label = "同时删除文件",
                    checked = deleteFiles,
                    onCheckedChange = { deleteFiles = it }
                )
            }
        },
        confirmButton = {
            TvButton(
                onClick = {
                    onConfirm(
                        TaskDeleteOptions(
                            reannounceBeforeDelete = reannounce,
                            deleteFiles = deleteFiles,
                            deleteFilesWithoutSeeds = deleteFilesWithoutSeeds,
                            includeSeedingTasks = includeSeeding
                        )
                    )
                }
            ) { Text("确定") }
        },
        dismissButton = {
            TvTextButton(onClick = onDismiss) { Text("取消") }
        }
    )
}

/**
 * The row is stateless, so the caller owns the checked value. Giving the label weight 1f pushes
 * the switch to the right edge whatever the label length.
 */
@Composable
private fun DeleteOptionRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, modifier = Modifier.weight(1f), color = HDSkyText)
        TvSwitch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/**
 * Shows one field, or two for LIMIT, depending on kind. Confirm is always enabled for LIMIT. For
 * TAGS it needs at least one parsed tag, and for the other kinds a non-blank first field. The
 * typed text is then turned into a DownloaderTaskEdit.
 */
@Composable
fun TaskEditDialog(
    kind: DownloaderTaskEditKind,
    defaultSavePath: String = "",
    onDismiss: () -> Unit,
    onConfirm: (DownloaderTaskEdit) -> Unit
) {
    // All kinds share primaryValue and it starts empty, so the dialog never pre-fills the task's
    // current path, category or tags. secondaryValue is read only by LIMIT.
    var primaryValue by remember { mutableStateOf("") }
    var secondaryValue by remember { mutableStateOf("") }
    TvAlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(kind.label) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The confirm handler has a second when over the same kinds, so a new kind needs a
                // branch in both.
                when (kind) {
                    DownloaderTaskEditKind.PATH -> {
                        TvOutlinedTextField(
                            value = primaryValue,
                            onValueChange = { primaryValue = it },
                            label = { Text("保存目录") },
                            singleLine = true
                        )
                        // When a default path is known, a button copies it into the field.
                        // Otherwise a muted hint asks for a downloader refresh first. The user can
                        // still type a path by hand either way.
                        if (defaultSavePath.isNotBlank()) {
                            TvTextButton(
                                onClick = { primaryValue = defaultSavePath },
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                Text("使用下载器默认目录:$defaultSavePath")
                            }
                        } else {
                            Text(
                                "暂未获取 qB 默认保存位置，请先刷新下载器",
                                color = HDSkyMuted,
                                fontSize = 11.sp
                            )
                        }
                    }
                    DownloaderTaskEditKind.CATEGORY -> TvOutlinedTextField(
                        value = primaryValue,
                        onValueChange = { primaryValue = it },
                        label = { Text("分类") },
                        singleLine = true
                    )
                    DownloaderTaskEditKind.TAGS -> TvOutlinedTextField(
                        value = primaryValue,
                        onValueChange = { primaryValue = it },
                        label = { Text("添加标签") },
                        singleLine = true
                    )
                    // Two fields for LIMIT: the first is download and the second is upload,
                    // matching value and secondaryValue in the confirm handler.
                    DownloaderTaskEditKind.LIMIT -> {
                        TvOutlinedTextField(
                            value = primaryValue,
                            onValueChange = { primaryValue = it },
                            label = { Text("下载限速 KB/s") },
                            singleLine = true
                        )
                        TvOutlinedTextField(
                            value = secondaryValue,
                            onValueChange = { secondaryValue = it },
                            label = { Text("上传限速 KB/s") },
                            singleLine = true
                        )
                    }
                }
            }
        },
        confirmButton = {
            TvButton(
                enabled = kind == DownloaderTaskEditKind.LIMIT ||
                    if (kind == DownloaderTaskEditKind.TAGS) parseTaskTags(primaryValue).isNotEmpty() else primaryValue.isNotBlank(),
                onClick = {
                    onConfirm(
                        when (kind) {
                            // Trimming is safe to send because confirm requires a non-blank field
                            // for PATH and CATEGORY, so the trimmed text is never empty.
                            DownloaderTaskEditKind.PATH -> DownloaderTaskEdit(kind, primaryValue.trim())
                            DownloaderTaskEditKind.CATEGORY -> DownloaderTaskEdit(kind, primaryValue.trim())
                            DownloaderTaskEditKind.TAGS -> {
                                // The normalized tag string is sent, not the raw text. For
                                // example, " a， b ,a" becomes "a,b". Input that yields no tags,
                                // such as ", ，", keeps confirm disabled.
                                DownloaderTaskEdit(kind, parseTaskTags(primaryValue))
                            }
                            // Each field is trimmed and parsed as a Long. Blank or non-numeric
                            // text becomes -1. For example, "512" stays "512", while "" and "1.5"
                            // both give "-1". Confirm is always enabled here, so submitting two
                            // empty fields sends "-1" and "-1".
                            DownloaderTaskEditKind.LIMIT -> DownloaderTaskEdit(
                                kind,
                                value = (primaryValue.trim().toLongOrNull() ?: -1L).toString(),
                                secondaryValue = (secondaryValue.trim().toLongOrNull() ?: -1L).toString()
                            )
                        }
                    )
                }
            ) { Text("确定") }
        },
        dismissButton = {
            TvTextButton(onClick = onDismiss) { Text("取消") }
        }
    )
}

/**
 * A task passes only if every check holds. Each text filter is a case-insensitive substring test,
 * and a blank filter lets everything through. The survivors are then sorted by state.sort, and
 * reverse flips the whole result.
 */
fun filteredTasks(tasks: List<DownloadTask>, state: DownloaderUiState): List<DownloadTask> {
    val filtered = tasks.filter { item ->
        val query = if (state.query.isBlank()) {
            true
        } else {
            // The free-text query matches if any of these five fields contains it. For example,
            // "HDS" matches a task whose tracker address contains "hds", even if its title does
            // not.
            listOf(item.title, item.category, item.tags, item.savePath, item.trackerAddress)
                .any { it.contains(state.query, ignoreCase = true) }
        }
        // Tasks are compared by their derived filter status, not by task.status directly, so raw
        // status strings also decide the match.
        val status = state.statusFilter == DownloadFilterStatus.ALL || filterStatusForTask(item) == state.statusFilter
        val category = state.categoryFilter.isBlank() || item.category.contains(state.categoryFilter, ignoreCase = true)
        val tag = state.tagFilter.isBlank() || item.tags.contains(state.tagFilter, ignoreCase = true)
        val path = state.savePathFilter.isBlank() || item.savePath.contains(state.savePathFilter, ignoreCase = true)
        val tracker = state.trackerFilter.isBlank() || item.trackerAddress.contains(state.trackerFilter, ignoreCase = true)
        query && status && category && tag && path && tracker
    }
    val sorted = when (state.sort) {
        // Newest first. sortedByDescending is stable, so tasks added in the same second keep the
        // order they had after filtering.
        DownloadSort.ADDED_TIME -> filtered.sortedByDescending { it.addedAtSeconds }
        // Names sort A to Z without case, because both sides are lowercased before comparing.
        DownloadSort.NAME -> filtered.sortedBy { it.title.lowercase() }
        DownloadSort.SIZE -> filtered.sortedByDescending { it.totalSize }
        DownloadSort.PROGRESS -> filtered.sortedByDescending { it.progress }
    }
    // asReversed gives a reversed view of the sorted list. For example, NAME with reverse set
    // lists Z to A, and ADDED_TIME with reverse set lists oldest first.
    return if (state.reverse) sorted.asReversed() else sorted
}

/**
 * The checks run top to bottom and the first match wins. Each one tests the mapped enum status or
 * a substring of the lowercased raw status. Reordering them changes which bucket a task falls in.
 */
fun filterStatusForTask(task: DownloadTask): DownloadFilterStatus {
    val raw = task.rawStatus.lowercase()
    return when {
        // Errors win over everything else. A raw "missingFiles" lowercases to "missingfiles",
        // contains "missing", and so becomes ERROR even when the enum status is PAUSED.
        task.status == DownloadTaskStatus.ERROR || "error" in raw || "missing" in raw -> DownloadFilterStatus.ERROR
        task.status == DownloadTaskStatus.CHECKING || "checking" in raw -> DownloadFilterStatus.CHECKING
        // Queued and pending are checked before any paused rule. A task whose raw status contains
        // "queued" therefore counts as QUEUED even if its enum status is PAUSED.
        task.status == DownloadTaskStatus.QUEUED || "queued" in raw || "pending" in raw -> DownloadFilterStatus.QUEUED
        "pausedup" in raw -> DownloadFilterStatus.PAUSED_UPLOADING
        "pauseddl" in raw -> DownloadFilterStatus.PAUSED_DOWNLOADING
        // A paused task that has finished downloading counts as paused while uploading.
        task.status == DownloadTaskStatus.PAUSED -> {
            // The threshold is 0.999 rather than exactly 1. A progress of 0.9995 gives
            // PAUSED_UPLOADING, while 0.5 gives PAUSED_DOWNLOADING.
            if (task.progress >= 0.999f) {
                DownloadFilterStatus.PAUSED_UPLOADING
            } else {
                DownloadFilterStatus.PAUSED_DOWNLOADING
            }
        }
        // COMPLETED shares the SEEDING bucket. Both are tested before UPLOADING, so a task whose
        // status is SEEDING never reaches the upload check.
        task.status == DownloadTaskStatus.SEEDING || task.status == DownloadTaskStatus.COMPLETED -> {
            DownloadFilterStatus.SEEDING
        }
        // Unlike the other raw tests, these two need an exact match after lowercasing. For
        // example, "forcedUP" matches, but a raw status that only contains "uploading" as part of
        // a longer word does not.
        task.status == DownloadTaskStatus.UPLOADING || raw == "uploading" || raw == "forcedup" -> {
            DownloadFilterStatus.UPLOADING
        }
        // Stalled and metadata-fetching raw states count as downloading. Anything not matched by
        // any check falls through to OTHER.
        task.status == DownloadTaskStatus.DOWNLOADING ||
            "downloading" in raw ||
            "stalleddl" in raw ||
            "metadl" in raw -> DownloadFilterStatus.DOWNLOADING
        else -> DownloadFilterStatus.OTHER
    }
}

/**
 * Tags typed with ASCII or full-width commas become one comma-separated list, trimmed, without
 * blanks or repeats, as both downloaders take it ("a，b, a" gives "a,b").
 */
fun parseTaskTags(value: String): String =
    value.split(',', '，').map { it.trim() }.filter { it.isNotBlank() }.distinct().joinToString(",")
