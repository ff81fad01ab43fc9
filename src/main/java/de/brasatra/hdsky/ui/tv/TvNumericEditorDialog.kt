/*
 * A Compose dialog for typing digits with a remote's arrow keys: a 4x3 keypad edits a local draft
 * string, which is shown masked or plain, and two buttons below it either commit the draft or
 * dismiss. The twelve keypad FocusRequesters and the finish and cancel requesters are linked
 * through focusProperties, so arrow moves stay inside the grid and the bottom button row. The
 * caller's value only seeds the draft, and the caller sees no change until commit.
 */
package de.brasatra.hdsky.ui.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

@Composable
fun TvNumericEditorDialog(
    value: String,
    password: Boolean,
    onCommit: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Remembered without a key, so a new value passed in while the dialog is open does not reset
    // what has been typed.
    val draft = remember { mutableStateOf(value) }
    // One requester per keypad cell, indexed row * 3 + column, so 9 is 清空, 10 is 0 and 11 is 删除.
    val keys = remember { List(12) { FocusRequester() } }
    val finish = remember { FocusRequester() }
    val cancel = remember { FocusRequester() }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        LaunchedEffect(Unit) {
            // Wait one frame so the key buttons are attached before focusing the first one
            withFrameNanos {}
            keys[0].requestFocus()
        }
        Surface {
            val configuration = LocalConfiguration.current
            // Height is capped at screen height minus 24dp but never below 220dp; a 200dp screen
            // still gets 220dp, and the vertical scroll keeps the lower buttons reachable.
            Column(
                modifier = Modifier
                    .width(420.dp)
                    .heightIn(max = (configuration.screenHeightDp - 24).coerceAtLeast(220).dp)
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text("输入数字", fontSize = 22.sp)
                Text(
                    when {
                        // Only the keypad writes the draft, so a blank draft means nothing has
                        // been entered yet and the hint is shown instead.
                        draft.value.isBlank() -> "用方向键选择数字，按 OK 输入"
                        // Masks the draft with one dot per character, so the length stays visible
                        // while the digits do not.
                        password -> "•".repeat(draft.value.length)
                        else -> draft.value
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 12.dp),
                    fontSize = 24.sp,
                )
                listOf(
                    listOf("1", "2", "3"),
                    listOf("4", "5", "6"),
                    listOf("7", "8", "9"),
                    listOf("清空", "0", "删除"),
                ).forEachIndexed { rowIndex, row ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        row.forEachIndexed { column, key ->
                            val index = rowIndex * 3 + column
                            // 清空 empties the draft, 删除 drops the last character (doing nothing
                            // when the draft is empty), and every other key appends its label.
                            TvButton(
                                onClick = {
                                    draft.value = when (key) {
                                        "清空" -> ""
                                        "删除" -> draft.value.dropLast(1)
                                        else -> draft.value + key
                                    }
                                },
                                modifier = Modifier
                                    .weight(1f)
                                    .focusRequester(keys[index])
                                    .focusProperties {
                                        // Moves up one row; on the top row the coercion keeps
                                        // focus in place. For example, index 1 gives -2, which is
                                        // coerced to 1.
                                        up = keys[(index - 3).coerceAtLeast(index % 3)]
                                        // The bottom row has no index + 3, so columns 0 and 1 go
                                        // down to finish and column 2 goes to cancel. For example,
                                        // index 10 looks up 13, gets null and falls back to
                                        // finish.
                                        down = keys.getOrNull(index + 3) ?: if (column < 2) finish else cancel
                                        // Edge cells point to themselves, so sideways presses
                                        // never leave the grid.
                                        left = keys[if (column == 0) index else index - 1]
                                        right = keys[if (column == 2) index else index + 1]
                                    },
                            ) { Text(key, fontSize = 20.sp) }
                        }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    // Only hands the draft to onCommit; this button does not call onDismiss
                    // itself.
                    TvButton(
                        onClick = { onCommit(draft.value) },
                        modifier = Modifier
                            .weight(1f)
                            .focusRequester(finish)
                            .focusProperties { up = keys[9]; right = cancel },
                    ) { Text("完成") }
                    // Discards the draft.
                    TvTextButton(
                        onClick = onDismiss,
                        modifier = Modifier
                            .weight(1f)
                            .focusRequester(cancel)
                            .focusProperties { up = keys[11]; left = finish },
                    ) { Text("取消") }
                }
            }
        }
    }
}
