/*
 * Two composables drive the reordering of lobby entries on a focus-navigated TV screen.
 * LobbySortBar is a header panel that switches between a normal mode, with one button to start
 * editing, and an editing mode, with reset and done buttons. LobbySortRow draws one entry with its
 * 1-based position and up/down arrow buttons. Neither one holds the list or the editing flag:
 * every action goes out through caller callbacks. The caller must flip `editing` itself and pass
 * `isFirst`/`isLast` values that agree with `position`.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Reorder
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.ui.HDSkyBackground
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanelSoft
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.tv.TvButton
import de.brasatra.hdsky.ui.tv.TvIconButton
import de.brasatra.hdsky.ui.tv.TvOutlinedButton
import de.brasatra.hdsky.ui.tv.TvTextButton

/**
 * Renders the header card. Its text and buttons depend only on `editing`, and it calls
 * `onToggleEditing` both to enter and to leave edit mode.
 */
@Composable
internal fun LobbySortBar(
    editing: Boolean,
    onToggleEditing: () -> Unit,
    onReset: () -> Unit
) {
    // True while any focusable inside the bar has focus. It is local UI state that starts false
    // each time the bar enters composition, and it only changes how the border looks.
    var hasFocusedChild by remember { mutableStateOf(false) }

    // `onFocusChanged` sits before `focusGroup` so it sees the focus state of the whole group,
    // where `hasFocus` is true when any child button is focused. The border then grows from 1dp to
    // 3dp and turns cyan, so a remote-control user can see that focus is inside the bar.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .onFocusChanged { hasFocusedChild = it.hasFocus }
            .focusGroup(),
        shape = RoundedCornerShape(18.dp),
        color = HDSkyPanelSoft.copy(alpha = 0.88f),
        border = BorderStroke(
            if (hasFocusedChild) 3.dp else 1.dp,
            if (hasFocusedChild) HDSkyCyan else HDSkyLine.copy(alpha = 0.62f)
        )
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(9.dp)
        ) {
            // This icon is decorative, so its null description keeps screen readers on the text
            // instead.
            Icon(
                imageVector = Icons.Filled.Reorder,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = HDSkyCyan
            )
            // Weight 1f gives the title and hint all the width the icon and buttons leave, which
            // pushes the buttons to the end of the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                Text(
                    text = "自定义游戏顺序",
                    color = HDSkyText,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
                // In edit mode the hint says to long-press and drag a card or use the arrows;
                // otherwise it says the chosen order is saved automatically.
                Text(
                    text = if (editing) {
                        "长按卡片拖动，或使用箭头调整位置"
                    } else {
                        "把常玩的游戏放到前面，顺序会自动保存"
                    },
                    color = HDSkyMuted,
                    fontSize = 10.sp
                )
            }
            // While editing, "restore default" calls `onReset` and "done" calls `onToggleEditing`.
            // Outside editing, the single "adjust order" button calls the same toggle.
            if (editing) {
                TvTextButton(
                    onClick = onReset
                ) {
                    Text("恢复默认", fontSize = 11.sp)
                }
                // Done uses a filled cyan button so it stands out more than the text-only reset
                // action next to it.
                TvButton(
                    onClick = onToggleEditing,
                    colors = ButtonDefaults.buttonColors(containerColor = HDSkyCyan),
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp)
                ) {
                    Text("完成", fontSize = 11.sp)
                }
            } else {
                TvOutlinedButton(
                    onClick = onToggleEditing,
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = HDSkyCyan),
                    border = BorderStroke(1.dp, HDSkyCyan.copy(alpha = 0.78f)),
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp)
                ) {
                    Text("调整顺序", fontSize = 11.sp)
                }
            }
        }
    }
}

/**
 * Here `position` is a zero-based index and is shown plus one. For example, index 0 reads "1" and
 * should come with `isFirst = true`, which disables the up arrow.
 */
@Composable
internal fun LobbySortRow(
    entry: LobbyEntry,
    position: Int,
    isFirst: Boolean,
    isLast: Boolean,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = HDSkyBackground.copy(alpha = 0.46f),
        border = BorderStroke(1.dp, HDSkyCyan.copy(alpha = 0.28f))
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 10.dp, top = 2.dp, end = 4.dp, bottom = 2.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The handle has no gesture attached here. Its description tells assistive technology
            // that the row can be moved by a long press.
            Icon(
                imageVector = Icons.Filled.DragHandle,
                contentDescription = "长按拖动",
                modifier = Modifier.size(20.dp),
                tint = HDSkyCyan
            )
            Text(
                text = "${position + 1}",
                modifier = Modifier.padding(horizontal = 7.dp),
                color = HDSkyMuted,
                fontSize = 11.sp
            )
            Text(
                text = entry.title,
                modifier = Modifier.weight(1f),
                color = HDSkyText,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
            // `enabled = !isFirst` stops a move above the top. The arrow is also tinted with the
            // muted line colour so the disabled state stays visible.
            TvIconButton(
                onClick = onMoveUp,
                enabled = !isFirst,
                modifier = Modifier.size(32.dp)
            ) {
                Icon(
                    Icons.Filled.KeyboardArrowUp,
                    contentDescription = "上移",
                    tint = if (isFirst) HDSkyLine else HDSkyText
                )
            }
            // This mirrors the up button: the last row cannot move down, and its arrow is dimmed
            // the same way.
            TvIconButton(
                onClick = onMoveDown,
                enabled = !isLast,
                modifier = Modifier.size(32.dp)
            ) {
                Icon(
                    Icons.Filled.KeyboardArrowDown,
                    contentDescription = "下移",
                    tint = if (isLast) HDSkyLine else HDSkyText
                )
            }
        }
    }
}
