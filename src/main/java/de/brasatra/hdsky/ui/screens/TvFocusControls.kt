package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material3.AssistChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.Dp
import de.brasatra.hdsky.ui.tv.tvFocusRing
import kotlinx.coroutines.delay

/** A chip with a text label that the D-pad reaches. */
@Composable
internal fun TvActionChip(label: String, onClick: () -> Unit) {
    AssistChip(onClick = onClick, label = { Text(label) }, modifier = Modifier.tvFocusRing())
}

/** An icon button that grows from [normalSize] to [focusedSize] while it has focus. */
@Composable
internal fun FocusIconButton(
    onClick: () -> Unit,
    normalSize: Dp,
    focusedSize: Dp,
    content: @Composable () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    IconButton(
        onClick = onClick,
        modifier = Modifier
            .size(if (focused) focusedSize else normalSize)
            .onFocusChanged { focused = it.isFocused }
            .tvFocusRing(),
        content = content,
    )
}

/**
 * requestFocus throws while the requester is not yet attached to a node, so this tries again after
 * each frame and 100 ms, up to 12 times (about 1.2 s), as TvInitialFocusScope does.
 */
internal suspend fun FocusRequester.requestFocusOrRetry() {
    repeat(12) {
        withFrameNanos { }
        if (runCatching { requestFocus() }.isSuccess) return
        delay(100)
    }
}
