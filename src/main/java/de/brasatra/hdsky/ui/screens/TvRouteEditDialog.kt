/*
 * Shows a modal form for editing a route's name and HTTP URL, keeping both as local drafts seeded
 * from the route. Confirming passes the drafts to save, and cancelling calls close without saving.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.brasatra.hdsky.model.EmbyRoute
import de.brasatra.hdsky.ui.tv.TvButton
import de.brasatra.hdsky.ui.tv.TvDialog
import de.brasatra.hdsky.ui.tv.TvOutlinedTextField

@Composable
fun TvRouteEditDialog(
    route: EmbyRoute,
    save: (String, String) -> Unit,
    close: () -> Unit
) {
    // Keyed on route.id, so the drafts survive recomposition but reset when a route with a
    // different id is passed. A new name or url under the same id keeps the old draft.
    val name = remember(route.id) { mutableStateOf(route.name) }
    val url = remember(route.id) { mutableStateOf(route.url) }
    TvDialog(close) {
        Surface {
            Column(Modifier.width(580.dp).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("编辑线路")
                TvOutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth(), label = { Text("线路名称") }, singleLine = true)
                TvOutlinedTextField(url.value, { url.value = it }, Modifier.fillMaxWidth(), label = { Text("HTTP URL") }, singleLine = true)
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                    // Only a blank URL disables saving, so the name may be empty. Both values go
                    // out untrimmed, and this button does not close the dialog itself.
                    TvButton({ save(name.value, url.value) }, enabled = url.value.isNotBlank()) { Text("保存") }
                    TvButton(close) { Text("取消") }
                }
            }
        }
    }
}
