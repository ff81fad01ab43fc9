/*
 * Renders the detail view of one work from an external Emby account inside a lazy list item. It
 * shows a back button, the title with its server label, the overview, favorite and watched
 * toggles, error lines and a row of matching servers. All state lives in MutableState holders
 * owned by the caller. Each toggle writes to the server through `external` on the given scope, and
 * changes local state and calls `onChanged` only after the call succeeds.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import de.brasatra.hdsky.data.TvEmbyWork
import de.brasatra.hdsky.data.TvExternalAccount
import de.brasatra.hdsky.data.TvExternalEmby
import de.brasatra.hdsky.ui.tv.TvButton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.TvExternalDetailsContent(
    work: TvEmbyWork,
    account: TvExternalAccount,
    series: Boolean,
    external: TvExternalEmby,
    scope: CoroutineScope,
    onBack: () -> Unit,
    onPlay: (TvEmbyWork, Long) -> Unit,
    onOpenMatch: (TvEmbyWork) -> Unit,
    onChanged: () -> Unit,
    matches: MutableState<List<TvEmbyWork>>,
    saving: MutableState<Boolean>,
    favorite: MutableState<Boolean>,
    watched: MutableState<Boolean>,
    saveError: MutableState<Boolean>,
    error: MutableState<Boolean>,
) {
    TvButton(onClick = onBack) { Text("返回列表") }
    Text(
        text = work.item.name + " · " + account.origin.label,
        style = MaterialTheme.typography.headlineMedium,
    )
    Text(work.item.overview, maxLines = 5)
    // Series get no direct play button; other works start playing at position 0.
    if (!series) {
        TvButton(onClick = { onPlay(work, 0L) }) { Text("播放") }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        TvButton(
            onClick = {
                scope.launch {
                    // Both toggles share `saving`, so either call disables both buttons until it
                    // ends; any earlier save error is cleared first.
                    saving.value = true
                    saveError.value = false
                    // The request asks for the opposite of the shown state, e.g. favorite false
                    // sends true.
                    val target = !favorite.value
                    // Any exception from the server call counts as a failure, so the local flag
                    // keeps its old value.
                    val saved = runCatching { external.favorite(account, work.item, target) }.isSuccess
                    if (saved) {
                        favorite.value = target
                        onChanged()
                    } else {
                        saveError.value = true
                    }
                    // This runs on both the success and failure paths, so the buttons are enabled
                    // again either way.
                    saving.value = false
                }
            },
            enabled = !saving.value,
        ) { Text(if (favorite.value) "取消收藏" else "收藏") }
        TvButton(
            onClick = {
                scope.launch {
                    saving.value = true
                    saveError.value = false
                    val target = !watched.value
                    // This follows the same flow as the favorite toggle, using `played` for the
                    // watched flag.
                    val saved = runCatching { external.played(account, work.item, target) }.isSuccess
                    if (saved) {
                        watched.value = target
                        onChanged()
                    } else {
                        saveError.value = true
                    }
                    saving.value = false
                }
            },
            enabled = !saving.value,
        ) { Text(if (watched.value) "标记未看" else "标记已看") }
    }
    // One shared error line covers a failure of either toggle.
    if (saveError.value) {
        Text("无法保存到当前服务器")
    }
    if (error.value) {
        Text("无法读取剧集")
    }
    // The server row is hidden entirely when there are no matches.
    if (matches.value.isNotEmpty()) {
        Text("可用服务器")
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One button per server; duplicate keys are shown once
            items(matches.value.distinctBy { it.key }, key = { it.key }) { match ->
                TvButton(onClick = { onOpenMatch(match) }) { Text(match.origin.label) }
            }
        }
    }
}
