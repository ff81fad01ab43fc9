/*
 * Reads up to five saved diagnostic reports from two app-private folders and shows them in a
 * dialog. Clicking the row loads the reports into composable state, and a non-null value opens the
 * dialog. Dismissing or closing sets it back to null.
 */
package de.brasatra.hdsky.ui.screens

import android.content.Context
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BugReport
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import de.brasatra.hdsky.ui.tv.TvAlertDialog
import de.brasatra.hdsky.ui.tv.TvTextButton
import java.io.File
import org.json.JSONObject

private fun loadPlaybackRecords(context: Context): String {
    // Both folders are merged, sorted by file name in descending order, and cut to five. A missing
    // folder makes listFiles return null, which orEmpty turns into no files.
    val files = (File(context.filesDir, "playback-diagnostics").listFiles().orEmpty().toList() +
        File(context.filesDir, "client-diagnostics").listFiles().orEmpty().toList())
        .sortedWith(Comparator { a, b -> b.name.compareTo(a.name) })
        .take(5)

    // Files that cannot be read or parsed as a JSON object are skipped; the rest are reprinted
    // with two-space indentation. If none remain, the blank result becomes the placeholder
    // message.
    return files
        .mapNotNull { file ->
            runCatching { JSONObject(file.readText()).toString(2) }.getOrNull()
        }
        .joinToString("\n\n")
        .ifBlank { "暂无播放失败记录" }
}

/** The profile row that opens the newest playback-failure and crash reports kept on this device. */
@Composable
fun TvPlaybackDiagnostics() {
    val context = LocalContext.current
    // The files are reread on every click, so reopening the dialog shows current contents.
    var records by remember { mutableStateOf<String?>(null) }
    ProfileActionRow(
        icon = Icons.Outlined.BugReport,
        title = "播放诊断",
        description = "最近的播放失败与崩溃记录",
        trailing = "查看",
        onClick = { records = loadPlaybackRecords(context) }
    )
    records?.let { text ->
        TvAlertDialog(
            onDismissRequest = { records = null },
            title = { Text("播放诊断") },
            text = { Text(text, modifier = Modifier.verticalScroll(rememberScrollState())) },
            confirmButton = { TvTextButton(onClick = { records = null }) { Text("关闭") } }
        )
    }
}
