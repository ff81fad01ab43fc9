/*
 * Renders the body of the qBittorrent detail sheet for one torrent and the chosen tab, turning
 * edits, switches, tracker changes and file priority picks into calls of the callbacks passed in.
 * QbTorrentTabContent shows the name and a refresh note, then hands the details to one of four
 * private tab composables. The info tab keeps its editable text in state keyed by the torrent
 * hash, while the tracker and file tabs keep their own dialog and selection state. Shared pieces
 * lay out the cards and rows, and the string helpers at the end turn typed text into the numbers
 * that the limit commands carry.
 */
package de.brasatra.hdsky.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.data.QbTorrentOption
import de.brasatra.hdsky.model.DownloaderTaskAction
import de.brasatra.hdsky.model.QbFile
import de.brasatra.hdsky.model.QbTorrentDetailTab
import de.brasatra.hdsky.model.QbTorrentDetails
import de.brasatra.hdsky.model.QbTorrentInfoCommand
import de.brasatra.hdsky.model.QbTracker
import de.brasatra.hdsky.model.formatDownloadAddedAt
import de.brasatra.hdsky.model.formatDownloadBytes
import de.brasatra.hdsky.model.formatDownloadEta
import de.brasatra.hdsky.model.formatDownloadRate
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanel
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.tv.TvCheckbox
import de.brasatra.hdsky.ui.tv.TvIconButton
import de.brasatra.hdsky.ui.tv.TvOutlinedButton
import de.brasatra.hdsky.ui.tv.TvOutlinedTextField
import de.brasatra.hdsky.ui.tv.TvTextButton
import java.util.Locale

/**
 * The body of the qBittorrent tool sheet for the selected tab: 信息 (facts, switches and the info
 * actions), 服务器 (trackers), 用户 (peers) and 文件 (files and their priority).
 */
@Composable
fun QbTorrentTabContent(
    details: QbTorrentDetails,
    tab: QbTorrentDetailTab,
    loading: Boolean,
    onRefresh: () -> Unit,
    onSetOption: (QbTorrentOption, Boolean) -> Unit,
    onInfoAction: (QbTorrentInfoCommand) -> Unit,
    onSetFilePriority: (List<Int>, Int) -> Unit,
    onAddTracker: (String) -> Unit,
    onEditTracker: (String, String) -> Unit,
    onRemoveTracker: (String) -> Unit,
    onTaskAction: (DownloaderTaskAction) -> Unit,
) {
    // The whole body scrolls as a single column, so the tabs list their rows with forEach. A lazy
    // list cannot sit inside a vertical scroll of unbounded height.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(details.name, color = HDSkyText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        // The note shows above the tab while the current details stay on screen, so the content
        // does not vanish during a reload.
        if (loading) Text("正在刷新…", color = HDSkyMuted, fontSize = 11.sp)
        // Only the info and tracker tabs receive onRefresh. The user and file tabs only read what
        // details already hold.
        when (tab) {
            QbTorrentDetailTab.INFO -> QbInfoTab(details, onRefresh, onSetOption, onInfoAction, onTaskAction)
            QbTorrentDetailTab.SERVER -> QbServerTab(details.trackers, onRefresh, onAddTracker, onEditTracker, onRemoveTracker)
            QbTorrentDetailTab.USER -> QbUserTab(details)
            QbTorrentDetailTab.FILE -> QbFileTab(details.files, onSetFilePriority)
        }
    }
}

@Composable
private fun QbInfoTab(
    details: QbTorrentDetails,
    onRefresh: () -> Unit,
    onSetOption: (QbTorrentOption, Boolean) -> Unit,
    onInfoAction: (QbTorrentInfoCommand) -> Unit,
    onTaskAction: (DownloaderTaskAction) -> Unit,
) {
    // The fields start from the loaded values and are kept while the same torrent is shown.
    val name = remember(details.hash) { mutableStateOf(details.name) }
    val path = remember(details.hash) { mutableStateOf(details.savePath) }
    val category = remember(details.hash) { mutableStateOf(details.category) }
    val tags = remember(details.hash) { mutableStateOf(details.tags) }
    // Limits arrive in bytes per second and are shown as whole KB/s through toKbText. For example,
    // 2,097,152 becomes "2048", and 0 or a negative value becomes an empty field.
    val downloadLimit = remember(details.hash) { mutableStateOf(details.downloadLimit.toKbText()) }
    val uploadLimit = remember(details.hash) { mutableStateOf(details.uploadLimit.toKbText()) }
    // The ratio and both time limits are shown with plain toString. The same text is parsed back
    // when the share limits are applied.
    val ratioLimit = remember(details.hash) { mutableStateOf(details.ratioLimit.toString()) }
    val seedingTime = remember(details.hash) { mutableStateOf(details.seedingTimeLimitMinutes.toString()) }
    val inactiveSeedingTime = remember(details.hash) { mutableStateOf(details.inactiveSeedingTimeLimitMinutes.toString()) }
    // The system picker creates a .torrent document. Only a chosen uri goes on as an Export
    // command; a cancelled picker gives a null uri and sends nothing.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/x-bittorrent")) { uri ->
        uri?.let { onInfoAction(QbTorrentInfoCommand.Export(it)) }
    }

    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        TvTextButton(onClick = { onTaskAction(DownloaderTaskAction.REANNOUNCE) }) { Text("重新汇报") }
        TvTextButton(onClick = { onTaskAction(DownloaderTaskAction.RECHECK) }, content = RecheckText)
        TvTextButton(onClick = onRefresh) { Text("刷新") }
        // The picker suggests the torrent's name plus ".torrent" as the file name; the user can
        // change it there.
        TvTextButton(onClick = { exportLauncher.launch("${details.name}.torrent") }) { Text("导出种子") }
    }
    InfoCard {
        // The progress fraction is multiplied by 100 and truncated, so 0.456 shows as 45% and
        // 0.999 as 99%.
        InfoLine("进度", "${(details.progress * 100).toInt()}%")
        InfoLine("大小", "${formatDownloadBytes(details.selectedSize)} / ${formatDownloadBytes(details.totalSize)}")
        InfoLine("已下载", formatDownloadBytes(details.downloaded))
        InfoLine("已上传", formatDownloadBytes(details.uploaded))
        InfoLine("已丢弃", formatDownloadBytes(details.wasted))
        // Locale.US keeps a dot as the decimal mark whatever the device locale is, so 1.5 always
        // shows as "1.50".
        InfoLine("分享率", String.format(Locale.US, "%.2f", details.ratio))
        InfoLine("添加时间", formatDownloadAddedAt(details.addedAtSeconds))
        InfoLine("完成时间", formatDownloadAddedAt(details.completedAtSeconds))
        InfoLine("剩余时间", formatDownloadEta(details.etaSeconds))
        InfoLine("做种时间", formatDownloadEta(details.seedingTimeSeconds))
        InfoLine("区块大小", formatDownloadBytes(details.pieceSize))
        InfoLine("连接", "${details.connectionCount} / ${details.connectionLimit}")
        InfoLine("做种 / 用户", "${details.seedsTotal} / ${details.peersTotal}")
        InfoLine("下次汇报", formatDownloadEta(details.reannounceSeconds))
        // A queue position of 0 or below shows a dash instead of a number.
        InfoLine("队列", if (details.queuePosition > 0) details.queuePosition.toString() else "—")
        InfoLine("私有种子", if (details.privateTorrent) "是" else "否")
        InfoLine("保存路径", details.savePath)
        InfoLine("分类", details.category.ifBlank { "—" })
        InfoLine("标签", details.tags.ifBlank { "—" })
        // The comment and magnet rows appear only when their text is non-blank. The hash always
        // gets a row with a copy button.
        if (details.comment.isNotBlank()) InfoLine("注释", details.comment)
        CopyLine("Hash", details.hash)
        if (details.magnetUri.isNotBlank()) CopyLine("磁力链接", details.magnetUri)
    }
    InfoCard {
        // The switches take their state from details, not from local state. Force start goes
        // through onInfoAction as an info command, while the other four go through onSetOption.
        SwitchRow("自动管理", details.autoManagement) { onSetOption(QbTorrentOption.AUTO_MANAGEMENT, it) }
        SwitchRow("顺序下载", details.sequentialDownload) { onSetOption(QbTorrentOption.SEQUENTIAL_DOWNLOAD, it) }
        SwitchRow("首尾块优先", details.firstLastPiecePriority) { onSetOption(QbTorrentOption.FIRST_LAST_PIECE, it) }
        SwitchRow("超级做种", details.superSeeding) { onSetOption(QbTorrentOption.SUPER_SEEDING, it) }
        SwitchRow("强制开始", details.forceStart) { onInfoAction(QbTorrentInfoCommand.ForceStart(it)) }
    }
    InfoCard {
        // Apply sends whatever text is in the field at that moment, not the loaded value.
        EditAction("名称", name, "重命名") { onInfoAction(QbTorrentInfoCommand.Rename(name.value)) }
        EditAction("保存位置", path, "更改位置", details.availablePaths) { onInfoAction(QbTorrentInfoCommand.Location(path.value)) }
        EditAction("分类", category, "设置分类", details.availableCategories) { onInfoAction(QbTorrentInfoCommand.Category(category.value)) }
        // A tag picked below joins the tags typed in the field.
        EditAction("标签", tags, "设置标签", details.availableTags, { tags.value = mergeTag(tags.value, it) }) {
            onInfoAction(QbTorrentInfoCommand.Tags(tags.value))
        }
    }
    InfoCard {
        Text("限速（KB/s，0 为不限）", color = HDSkyText, fontSize = 13.sp)
        LimitField("下载限速", downloadLimit)
        LimitField("上传限速", uploadLimit)
        TvOutlinedButton(onClick = {
            onInfoAction(QbTorrentInfoCommand.Limits(downloadLimit.value.toNonNegativeLong(), uploadLimit.value.toNonNegativeLong()))
        }) { Text("应用限速") }
    }
    InfoCard {
        Text("分享限制（-2 跟随全局，-1 不限）", color = HDSkyText, fontSize = 13.sp)
        LimitField("分享率", ratioLimit)
        LimitField("做种时间（分钟）", seedingTime)
        LimitField("不活跃做种时间（分钟）", inactiveSeedingTime)
        TvOutlinedButton(onClick = {
            onInfoAction(
                QbTorrentInfoCommand.ShareLimits(
                    ratioLimit = ratioLimit.value.toDoubleOrNull() ?: -2.0,
                    seedingTimeLimitMinutes = seedingTime.value.toLimitLong(),
                    inactiveSeedingTimeLimitMinutes = inactiveSeedingTime.value.toLimitLong(),
                ),
            )
        }) { Text("应用分享限制") }
    }
    InfoCard {
        Text("队列位置", color = HDSkyText, fontSize = 13.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Each button sends its direction key as a string in a Queue command; the Chinese text
            // is only the label.
            listOf("TOP" to "置顶", "UP" to "上移", "DOWN" to "下移", "BOTTOM" to "置底").forEach { (action, label) ->
                TvTextButton(onClick = { onInfoAction(QbTorrentInfoCommand.Queue(action)) }) { Text(label) }
            }
        }
    }
}

@Composable
private fun QbServerTab(
    trackers: List<QbTracker>,
    onRefresh: () -> Unit,
    onAddTracker: (String) -> Unit,
    onEditTracker: (String, String) -> Unit,
    onRemoveTracker: (String) -> Unit,
) {
    val clipboard = LocalClipboardManager.current
    // Each dialog has its own state. The add dialog is a flag; the edit and delete dialogs hold
    // the tracker they act on, and null closes them. This state is remembered without a key, so it
    // is not reset when the tracker list changes.
    val adding = remember { mutableStateOf(false) }
    val editTracker = remember { mutableStateOf<QbTracker?>(null) }
    val deleteTracker = remember { mutableStateOf<QbTracker?>(null) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Tracker（${trackers.size}）", color = HDSkyText, fontSize = 14.sp, modifier = Modifier.weight(1f))
        TvIconButton(onClick = { adding.value = true }, icon = AddTrackerIcon)
        TvIconButton(onClick = onRefresh, icon = RefreshTrackerIcon)
    }
    trackers.forEach { tracker ->
        InfoCard {
            Text(tracker.url, color = HDSkyText, fontSize = 12.sp)
            Text(
                "${trackerStatusLabel(tracker.status)} · 层级 ${tracker.tier} · 用户 ${tracker.peers} · " +
                    "做种 ${tracker.seeds} · 下载 ${tracker.leeches}",
                color = HDSkyMuted,
                fontSize = 11.sp,
            )
            if (tracker.message.isNotBlank()) Text(tracker.message, color = HDSkyMuted, fontSize = 11.sp)
            Row {
                // Only the tracker's url goes to the clipboard, as plain text.
                TvIconButton(onClick = { clipboard.setText(AnnotatedString(tracker.url)) }, icon = CopyIcon)
                TvIconButton(onClick = { editTracker.value = tracker }, icon = EditIcon)
                TvIconButton(onClick = { deleteTracker.value = tracker }, icon = DeleteIcon)
            }
        }
    }
    if (adding.value) {
        QbTrackerEditorDialog("添加 Tracker", "", "添加", { adding.value = false }) {
            // The dialog's state is cleared before the callback runs, so the dialog closes even if
            // the callback changes the tracker list.
            adding.value = false
            onAddTracker(it)
        }
    }
    editTracker.value?.let { tracker ->
        QbTrackerEditorDialog("编辑 Tracker", tracker.url, "保存", { editTracker.value = null }) {
            editTracker.value = null
            // The old url goes first, so the caller knows which tracker to replace; the text from
            // the dialog goes second.
            onEditTracker(tracker.url, it)
        }
    }
    deleteTracker.value?.let { tracker ->
        QbTrackerDeleteDialog(tracker.url, { deleteTracker.value = null }) {
            deleteTracker.value = null
            onRemoveTracker(tracker.url)
        }
    }
}

@Composable
private fun QbUserTab(details: QbTorrentDetails) {
    Text("用户（${details.peers.size}）", color = HDSkyText, fontSize = 14.sp)
    // With no peers, only the count header and this note are shown.
    if (details.peers.isEmpty()) Text("暂无连接的用户", color = HDSkyMuted, fontSize = 12.sp)
    details.peers.forEach { peer ->
        InfoCard {
            // A blank client name is replaced by a placeholder, so the line never ends with an
            // empty field.
            Text("${peer.ip} · ${peer.client.ifBlank { "未知客户端" }}", color = HDSkyText, fontSize = 12.sp)
            Text(
                "进度 ${(peer.progress * 100).toInt()}% · ↓ ${formatDownloadRate(peer.downloadSpeed)} · " +
                    "↑ ${formatDownloadRate(peer.uploadSpeed)} · ${peer.country} ${peer.flags}",
                color = HDSkyMuted,
                fontSize = 11.sp,
            )
        }
    }
}

@Composable
private fun QbFileTab(files: List<QbFile>, onSetFilePriority: (List<Int>, Int) -> Unit) {
    // The selection holds each file's own index (QbFile.index), not its position in the list. It
    // is remembered without a key, so a new file list does not clear it.
    val selectedIndexes = remember { mutableStateOf(setOf<Int>()) }
    val priorityDialog = remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("文件（${files.size}）", color = HDSkyText, fontSize = 14.sp, modifier = Modifier.weight(1f))
        TvOutlinedButton(
            onClick = QbFileTabOpenPriorityDialog(priorityDialog),
            enabled = selectedIndexes.value.isNotEmpty(),
            content = ChangePriorityText,
        )
    }
    files.forEach { file ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The checkbox's new value is ignored: each change builds a toggle action for this
            // file and runs it at once.
            TvCheckbox(checked = file.index in selectedIndexes.value, onCheckedChange = { QbFileTabToggleSelection(file, selectedIndexes)() })
            Column(Modifier.weight(1f)) {
                Text(file.name, color = HDSkyText, fontSize = 12.sp)
                Text(
                    "${formatDownloadBytes(file.size)} · ${(file.progress * 100).toInt()}% · ${filePriorityLabel(file.priority)}",
                    color = HDSkyMuted,
                    fontSize = 11.sp,
                )
            }
        }
    }
    if (priorityDialog.value) {
        QbFilePriorityDialog({ priorityDialog.value = false }) { priority ->
            priorityDialog.value = false
            // The indexes are sent in ascending order, so a selection of {5, 1, 3} sends [1, 3,
            // 5]. The selection is then cleared, so the next change starts from nothing.
            onSetFilePriority(selectedIndexes.value.sorted(), priority)
            selectedIndexes.value = emptySet()
        }
    }
}

@Composable
private fun InfoCard(content: @Composable () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = HDSkyPanel,
        border = BorderStroke(1.dp, HDSkyLine),
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) { content() }
    }
}

@Composable
private fun InfoLine(label: String, value: String) {
    Row {
        // The label takes 35% of the row's width and the value 65%.
        Text(label, color = HDSkyMuted, fontSize = 12.sp, modifier = Modifier.weight(0.35f))
        Text(value, color = HDSkyText, fontSize = 12.sp, modifier = Modifier.weight(0.65f))
    }
}

@Composable
private fun CopyLine(label: String, value: String) {
    val clipboard = LocalClipboardManager.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = HDSkyMuted, fontSize = 12.sp, modifier = Modifier.weight(0.35f))
        // The value gets 55% of the width and at most two lines. The copy button takes the rest of
        // the row.
        Text(value, color = HDSkyText, fontSize = 12.sp, maxLines = 2, modifier = Modifier.weight(0.55f))
        TvIconButton(onClick = { clipboard.setText(AnnotatedString(value)) }, icon = CopyIcon)
    }
}

/**
 * A text field with its apply button; the values below it are picks that fill the field (or, with
 * onPick, are handed to it).
 */
@Composable
private fun EditAction(
    label: String,
    value: MutableState<String>,
    buttonText: String,
    options: List<String> = emptyList(),
    onPick: (String) -> Unit = { value.value = it },
    onApply: () -> Unit,
) {
    // The field writes straight into the caller's state, so the caller's apply lambda reads the
    // edited text.
    TvOutlinedTextField(
        value = value.value,
        onValueChange = { value.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
    )
    if (options.isNotEmpty()) {
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Only the first four options become buttons; ten available paths still show only
            // four.
            options.take(4).forEach { option ->
                TvTextButton(onClick = { onPick(option) }) { Text(option, color = HDSkyCyan, fontSize = 11.sp, maxLines = 1) }
            }
        }
    }
    TvOutlinedButton(onClick = onApply) { Text(buttonText) }
}

@Composable
private fun LimitField(label: String, value: MutableState<String>) {
    TvOutlinedTextField(
        value = value.value,
        onValueChange = { value.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
    )
}

/**
 * Codes 0 to 4 get a label. Any other code is shown with its raw number after a prefix.
 */
private fun trackerStatusLabel(status: Int) = when (status) {
    0 -> "已禁用"
    1 -> "未联系"
    2 -> "工作中"
    3 -> "更新中"
    4 -> "未工作"
    else -> "状态 $status"
}

/**
 * Only 0, 1, 6 and 7 are named. Any other value, such as 2, shows as "优先级 2".
 */
private fun filePriorityLabel(priority: Int) = when (priority) {
    0 -> "不下载"
    1 -> "正常"
    6 -> "高"
    7 -> "最高"
    else -> "优先级 $priority"
}

/** A byte/s limit as KB/s text; no limit (0 or -1) as an empty field. */
private fun Long.toKbText() = if (this > 0) (this / 1024).toString() else ""

/** A typed KB/s limit; blank, invalid or negative input means no limit (0). */
internal fun String.toNonNegativeLong(): Long = trim().toLongOrNull()?.coerceAtLeast(0L) ?: 0L

/** A typed share limit in minutes; blank or invalid input follows the global setting (-2). */
internal fun String.toLimitLong(): Long = trim().toLongOrNull() ?: -2L

/** Adds one tag to a comma-separated tag list unless it is already there. */
internal fun mergeTag(current: String, tag: String): String {
    // The list is split on both the ASCII comma and the full-width comma, each part is trimmed,
    // and blanks are dropped. For example, "a， b,,c" gives a, b, c.
    val tags = current.split(',', '，').map { it.trim() }.filter { it.isNotBlank() }
    // The match is exact and case-sensitive. Either way the list is rejoined with ASCII commas, so
    // merging "b" into "a， b,,c" gives "a,b,c", and merging "d" gives "a,b,c,d".
    return if (tag.trim() in tags) tags.joinToString(",") else (tags + tag.trim()).joinToString(",")
}
