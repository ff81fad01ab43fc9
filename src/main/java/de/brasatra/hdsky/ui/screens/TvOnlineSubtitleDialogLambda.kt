/*
 * Renders the body of a dialog for searching and picking online subtitles for one media item. All
 * dialog state lives in MutableState holders supplied by the caller, so this class only reads them
 * while composing and passes them on to the helper functions that build click handlers and list
 * content. The keyword field, the buttons, the message, the result list and the paging row all
 * read the same busy, query, parentId, files and page holders, so a change to any of them
 * recomposes the whole column. It must be invoked from a composable context.
 */
package de.brasatra.hdsky.ui.screens

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.data.PortalSubtitleClient
import de.brasatra.hdsky.data.PublicSubtitleEntry
import de.brasatra.hdsky.data.PublicSubtitleFile
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.ui.tv.TvButton
import de.brasatra.hdsky.ui.tv.TvOutlinedTextField
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * The class keeps no state of its own, so input and results survive recomposition only as long as
 * the caller keeps passing the same holders.
 */
internal class TvOnlineSubtitleDialogLambda(
  private val item: EmbyMediaItem,
  private val query: MutableState<String>,
  private val busy: MutableState<Boolean>,
  private val actionJob: MutableState<Job?>,
  private val message: MutableState<String>,
  private val onDismiss: () -> Unit,
  private val source: String,
  private val parentId: MutableState<String?>,
  private val files: MutableState<List<PublicSubtitleFile>>,
  private val entries: MutableState<List<PublicSubtitleEntry>>,
  private val hasMore: MutableState<Boolean>,
  private val api: PortalSubtitleClient,
  private val page: MutableIntState,
  private val scope: CoroutineScope,
  private val onSelected: (Uri) -> Unit,
) {
  @Composable
  operator fun invoke() {
    Column(
      modifier = Modifier
          .width(720.dp)
          .heightIn(max = 540.dp)
          .padding(20.dp),
      verticalArrangement = Arrangement.spacedBy(8.dp),
      horizontalAlignment = Alignment.Start,
    ) {
      Text(
        text = "在线字幕 · " + item.name,
      )
      TvOutlinedTextField(
        value = query.value,
        onValueChange = remember(query) { queryChanged(query) },
        modifier = Modifier
            .fillMaxWidth(),
        enabled = !busy.value,
        label = { Text("关键词") },
        singleLine = true,
      )
      Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
      ) {
        TvButton(
          onClick = SearchAction(source, busy, parentId, files, entries, hasMore, api, message, query, page, item, scope, actionJob),
          enabled = !busy.value && query.value
              .trim()
              .length >= 2,
        ) {
          Text("搜索")
        }
        // The cancel button exists only while busy is true and leaves the layout as soon as busy
        // is reset.
        if (busy.value) {
          TvButton(
            onClick = remember(actionJob, message) { cancelAction(actionJob, message) },
          ) {
            Text("取消")
          }
        }
        TvButton(
          onClick = onDismiss,
        ) {
          Text("关闭")
        }
      }
      Text(
        text = message.value,
      )
      // weight with fill = false lets the list use the leftover height under the 540 dp cap
      // without being stretched, so the message above and the source line below stay visible.
      LazyColumn(
        modifier = Modifier
            .weight(1.0f, fill = false),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = SubtitleListContent(files, busy, onSelected, api, message, scope, actionJob, entries, source, parentId, hasMore, query, page, item),
      )
      // Navigation row is only shown while no file list is displayed
      if (files.value.isEmpty()) {
        Row(
          horizontalArrangement = Arrangement.spacedBy(12.dp),
          verticalAlignment = Alignment.Top,
        ) {
          // The button labelled 返回 shows whenever parentId is set, whatever the current page.
          if (parentId.value != null) {
            TvButton(
              onClick = SearchAction(source, busy, parentId, files, entries, hasMore, api, message, query, page, item, scope, actionJob),
              enabled = !busy.value,
            ) {
              Text("返回")
            }
          }
          // Both paging buttons also require parentId to be null, so paging works only at the top
          // level, and on page 1 the button labelled 上一页 is hidden.
          if (page.value > 1 && parentId.value == null) {
            TvButton(
              onClick = previousPageAction(source, page, busy, parentId, files, entries, hasMore, api, message, query, item, scope, actionJob),
              enabled = !busy.value,
            ) {
              Text("上一页")
            }
          }
          if (hasMore.value && parentId.value == null) {
            TvButton(
              onClick = SearchNextPageAction(source, page, busy, parentId, files, entries, hasMore, api, message, query, item, scope, actionJob),
              enabled = !busy.value,
            ) {
              Text("下一页")
            }
          }
        }
      }
      // Footer text is fixed and is drawn below the list whatever the current state.
      Text(
        text = "来源：zimuku.org",
      )
    }
  }
}
