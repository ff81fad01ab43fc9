/*
 * Takes shared states and returns the header composable for an external library list. The header
 * holds a back button, a title line, a search row and an error notice. Typing updates only query.
 * Pressing search copies the trimmed query into submitted and sets page to 0, so readers of these
 * two states see a new search.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.data.TvExternalShelf
import de.brasatra.hdsky.ui.tv.TvButton
import de.brasatra.hdsky.ui.tv.TvOutlinedTextField

internal val TvExternalLibraryItemLambda =
    { shelf: TvExternalShelf,
      count: MutableState<Int?>,
      query: MutableState<String>,
      page: MutableIntState,
      submitted: MutableState<String>,
      error: MutableState<Boolean>,
      back: () -> Unit ->
        @Composable { _: LazyItemScope ->
            TvButton(back, content = { Text("TV · 返回") })
            // A null library prints as "null" in the template, and a null count shows as a dash.
            Text("${shelf.library?.name} · ${shelf.account.origin.label} · ${count.value ?: "—"}")
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The field takes the remaining row width beside the button and stays on a single
                // line.
                TvOutlinedTextField(query.value, { query.value = it }, Modifier.weight(1f), label = { Text("搜索当前媒体库") }, keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done), singleLine = true)
                // Page goes back to 0 on every search, so the new results start on the first page.
                // Trimming means " foo " is submitted as "foo".
                TvButton({ page.intValue = 0; submitted.value = query.value.trim() }, content = { Text("搜索") })
            }
            // The notice shows only while error is true, and nothing in this composable changes
            // that state.
            if (error.value) Text("媒体库暂不可用")
        }
    }
