/*
 * Registers each horizontal home row and its posters' focus requesters with the current watch
 * navigation, so focus can later be moved by key and id. TvHomeLazyRow stores a row holder in
 * navigation.rows and hands it to its posters through a composition local. homePosterFocus adds
 * each poster's requester to that holder and keeps focusedId current. focusRowStart and
 * restorePoster look rows and posters up, scroll, request focus and poll until focusedId confirms
 * it.
 */
package de.brasatra.hdsky.ui.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import kotlinx.coroutines.delay

/**
 * The null default lets posters outside a TvHomeLazyRow compose; every row access below then does
 * nothing.
 */
private val LocalHomeRow = staticCompositionLocalOf<TvHomeRow?> { null }

@Composable
fun TvHomeLazyRow(
    key: String,
    modifier: Modifier = Modifier,
    state: LazyListState = rememberTvListState(),
    firstId: String = "",
    contentPadding: PaddingValues = PaddingValues(),
    horizontalArrangement: Arrangement.Horizontal = Arrangement.Start,
    content: LazyListScope.() -> Unit,
) {
    val navigation = LocalTvWatchNavigation.current
    val row = remember(key, state, navigation) { TvHomeRow(key, state, navigation, firstId) }
    // Reassigned on every recomposition because remember keeps the holder built with the first
    // firstId.
    row.firstId = firstId
    DisposableEffect(row) {
        navigation?.rows?.set(key, row)
        // Removes the entry only while it is still this holder, so a newer row registered under
        // the same key survives the old one's disposal.
        onDispose { if (navigation?.rows?.get(key) === row) navigation.rows.remove(key) }
    }
    CompositionLocalProvider(LocalHomeRow provides row) {
        LazyRow(
            modifier = modifier,
            state = state,
            contentPadding = contentPadding,
            horizontalArrangement = horizontalArrangement,
            content = content,
        )
    }
}

fun Modifier.homePosterFocus(id: String) = composed {
    val row = LocalHomeRow.current
    val requester = remember(row, id) { FocusRequester() }
    DisposableEffect(row, id) {
        row?.posters?.set(id, requester)
        onDispose { if (row?.posters?.get(id) === requester) row.posters.remove(id) }
    }
    focusRequester(requester).onFocusChanged {
        if (it.isFocused) {
            row?.focusedId = id
            // While restoreHome is true, focus changes only update focusedId and skip
            // rememberPoster.
            if (row?.navigation?.restoreHome != true) row?.rememberPoster(id)
        } else if (row?.focusedId == id) {
            // Cleared only if this poster is still the recorded one, so a later poster's focus is
            // not wiped.
            row.focusedId = ""
        }
    }
}

@Composable
fun homePosterClick(id: String, click: () -> Unit): () -> Unit {
    val row = LocalHomeRow.current
    return {
        row?.rememberPoster(id)
        click()
    }
}

// Retries until the row's first poster actually holds focus.
suspend fun TvWatchNavigation.focusRowStart(key: String): Boolean {
    // At most 24 tries with 16 ms between them, then false.
    repeat(24) {
        rows[key]?.let { row ->
            if (row.posters.isNotEmpty()) {
                row.state.scrollToItem(0)
                // Two frames let the scroll lay out items before focus is requested.
                withFrameNanos {}
                withFrameNanos {}
                row.posters[row.firstId]?.let { requester ->
                    runCatching { requester.requestFocus() }
                    withFrameNanos {}
                    // Success is judged by focusedId, set in onFocusChanged.
                    if (row.focusedId == row.firstId) return true
                }
            }
        }
        delay(16)
    }
    return false
}

// Scrolls back to the remembered poster and retries until it holds focus.
suspend fun TvWatchNavigation.restorePoster(): Boolean {
    // Nothing remembered counts as success.
    if (posterRow.isBlank()) return true
    // Read once, so the retries keep targeting the same poster while suspended.
    val key = posterRow
    val id = posterId
    val index = rowIndex
    val offset = rowOffset
    // At most 60 tries, about one second of delays.
    repeat(60) {
        rows[key]?.let { row ->
            row.state.scrollToItem(index, offset)
            withFrameNanos {}
            withFrameNanos {}
            row.posters[id]?.let { requester ->
                runCatching { requester.requestFocus() }
                withFrameNanos {}
                if (row.focusedId == id) return true
            }
        }
        delay(16)
    }
    return false
}
