/*
 * Draws the header of the external search list: a back button, a single-line field that edits
 * draft, and a search button. Typing changes only draft and never query. Under the row, at most
 * one status line appears: searching, or no results for a non-blank query.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.brasatra.hdsky.data.TvEmbyWork
import de.brasatra.hdsky.ui.tv.TvButton
import de.brasatra.hdsky.ui.tv.TvOutlinedTextField

/**
 * 第三方 Emby 搜索列表顶部的常驻行：返回、输入框、搜索按钮，以及搜索中 / 无结果的提示。
 */
@Composable
internal fun LazyItemScope.TvExternalSearchItem(
    back: () -> Unit,
    draft: MutableState<String>,
    query: MutableState<String>,
    searching: MutableState<Boolean>,
    rows: MutableState<List<TvEmbyWork>>,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        TvButton(onClick = back) { Text("返回") }
        // The field takes weight 1, so it fills whatever width the two buttons leave.
        TvOutlinedTextField(
            value = draft.value, onValueChange = { draft.value = it },
            modifier = Modifier.weight(1f), singleLine = true,
            placeholder = { Text("搜索电影 / 剧集 / 演员 / 人员") },
        )
        // 点「搜索」：把输入框当前内容设为 query。
        TvButton(onClick = { query.value = draft.value }) { Text("搜索") }
    }
    when {
        // Checked first, so a search in progress hides the no-results text even while rows is
        // empty.
        searching.value -> Text("正在搜索…")
        // A blank query with empty rows shows no message at all.
        query.value.isNotBlank() && rows.value.isEmpty() -> Text("没有找到结果")
    }
}
