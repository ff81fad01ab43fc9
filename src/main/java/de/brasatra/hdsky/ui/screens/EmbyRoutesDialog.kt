/*
 * Shows a dialog that lists the configured EMBY routes with their connection-test results, and
 * lets the user add, select, edit and remove routes. EmbyRoutesDialog owns the dialog's remembered
 * state: the route being edited, the add-form text and a focus requester. It also derives the
 * testing flag and the recommended route from the caller's health map. Everything goes to
 * EmbyRoutesDialogBody positionally. The same `editing` state object is shared with
 * RoutesListContent, so a row's edit button opens the TvRouteEditDialog composed at the top of
 * EmbyRoutesDialog.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import de.brasatra.hdsky.model.EmbyRoute
import de.brasatra.hdsky.model.EmbyRouteHealth
import de.brasatra.hdsky.model.EmbyRouteTestStatus
import de.brasatra.hdsky.ui.HDSkyBlack
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanel
import de.brasatra.hdsky.ui.tv.TvDialog

/**
 * Holds no route data itself: routes, the active id and the health map come from the caller, and
 * every change is reported back through a callback.
 */
@Composable
fun EmbyRoutesDialog(
    routes: List<EmbyRoute>,
    activeRouteId: String,
    health: Map<String, EmbyRouteHealth>,
    onAdd: (String, String) -> Unit,
    onSelect: (String) -> Unit,
    onRemove: (String) -> Unit,
    onTest: () -> Unit,
    onDismiss: () -> Unit,
    onCloud: (() -> Unit)? = null,
    onEdit: (String, String, String) -> Unit
) {
    val closeFocus = remember { FocusRequester() }
    // A null value means no edit dialog is shown; a non-null value is the route whose edit dialog
    // is open.
    val editing = remember { mutableStateOf<EmbyRoute?>(null) }
    // The add-form text is remembered here rather than in the body, so it survives recomposition
    // of the dialog content.
    val newName = remember { mutableStateOf("") }
    val newUrl = remember { mutableStateOf("") }
    // Keyed on the list of ids, so a test runs on first composition and again whenever routes are
    // added, removed or reordered; renaming a route or changing its URL under the same id does not
    // retest.
    LaunchedEffect(routes.map { it.id }) { onTest() }
    // Save reports the id captured when the edit button was pressed and then clears `editing`,
    // which removes the edit dialog on the next recomposition.
    editing.value?.let { route ->
        TvRouteEditDialog(
            route = route,
            save = { name, url ->
                onEdit(route.id, name, url)
                editing.value = null
            },
            close = { editing.value = null }
        )
    }
    // Scans every health value, including entries for ids no longer in `routes`.
    val testing = health.values.any { it.status == EmbyRouteTestStatus.TESTING }
    // Fastest route among those that tested online
    val recommendedRoute = routes
        .filter { health[it.id]?.status == EmbyRouteTestStatus.ONLINE }
        .minByOrNull { (health[it.id] ?: EmbyRouteHealth()).latencyMs }
    TvDialog(
        onDismiss = onDismiss
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            shape = RoundedCornerShape(20.dp),
            color = HDSkyPanel,
            border = BorderStroke(1.dp, HDSkyLine)
        ) {
            // Arguments are positional, so their order must match the body's parameter order.
            EmbyRoutesDialogBody(
                routes, health, activeRouteId, recommendedRoute?.id, testing, newName, newUrl, editing, closeFocus, onDismiss,
                onCloud, onAdd, onTest, onSelect, onRemove
            )
        }
    }
}

/** The route rows of the routes dialog: select (the row or 使用), edit, remove; the active and the fastest route are marked. */
internal fun LazyListScope.RoutesListContent(
    routes: List<EmbyRoute>,
    health: Map<String, EmbyRouteHealth>,
    editing: MutableState<EmbyRoute?>,
    activeRouteId: String?,
    onSelect: (String) -> Unit,
    onRemove: (String) -> Unit,
    recommendedRouteId: String?,
) {
    // Only the hint is shown for an empty list, because `items` below adds nothing.
    if (routes.isEmpty()) {
        item { Text("尚未配置 EMBY 线路。可在下方添加，或使用云端线路。", color = HDSkyMuted) }
    }
    // Route ids serve as lazy-list keys, so they must be unique within the list.
    items(routes, key = { it.id }) { route ->
        val routeHealth = health[route.id] ?: EmbyRouteHealth()
        // Paired with `indication = null` below, so clicking the row shows no ripple.
        val quiet = androidx.compose.runtime.remember<androidx.compose.foundation.interaction.MutableInteractionSource> { androidx.compose.foundation.interaction.MutableInteractionSource() }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(HDSkyBlack, RoundedCornerShape(12.dp))
                .border(1.dp, HDSkyLine, RoundedCornerShape(12.dp))
                .clickable(indication = null, interactionSource = quiet) { onSelect(route.id) }
                .padding(12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(route.name, fontWeight = FontWeight.Bold)
                    // Both tags can appear on one row; a null activeRouteId marks no row as
                    // current.
                    if (route.id == activeRouteId) {
                        Text("  当前", color = HDSkyCyan, fontWeight = FontWeight.Bold)
                    }
                    if (route.id == recommendedRouteId) {
                        Text("  推荐", color = Color(0xFF8EE0BF), fontWeight = FontWeight.Bold)
                    }
                }
                Text(route.url, color = HDSkyMuted, style = MaterialTheme.typography.bodySmall)
                Text(routeHealth.summary(), color = routeHealth.status.color(), style = MaterialTheme.typography.bodySmall)
            }
            OutlinedButton(onClick = { onSelect(route.id) }) { Text("使用") }
            // Only sets the shared state; the edit dialog itself is composed by EmbyRoutesDialog.
            OutlinedButton(onClick = { editing.value = route }) { Text("编辑") }
            // Removes at once through the callback; this list asks for no confirmation.
            OutlinedButton(onClick = { onRemove(route.id) }) { Text("删除") }
        }
    }
}

private fun de.brasatra.hdsky.model.EmbyRouteHealth.summary(): String = when (status) {
    de.brasatra.hdsky.model.EmbyRouteTestStatus.ONLINE -> "连接测试：在线 · 延迟 ${latencyMs} ms"
    // A blank error message falls back to a fixed failure text.
    de.brasatra.hdsky.model.EmbyRouteTestStatus.OFFLINE -> "连接测试：不可用 · ${errorMessage.ifBlank { "连接失败" }}"
    de.brasatra.hdsky.model.EmbyRouteTestStatus.TESTING -> "连接测试：正在测试…"
    de.brasatra.hdsky.model.EmbyRouteTestStatus.IDLE -> "连接测试：未测试"
}

@Composable
private fun de.brasatra.hdsky.model.EmbyRouteTestStatus.color(): Color = when (this) {
    // Same green as the recommended tag.
    de.brasatra.hdsky.model.EmbyRouteTestStatus.ONLINE -> Color(0xFF8EE0BF)
    de.brasatra.hdsky.model.EmbyRouteTestStatus.OFFLINE -> Color(0xFFFF9A9F)
    de.brasatra.hdsky.model.EmbyRouteTestStatus.TESTING -> HDSkyCyan
    de.brasatra.hdsky.model.EmbyRouteTestStatus.IDLE -> HDSkyMuted
}
