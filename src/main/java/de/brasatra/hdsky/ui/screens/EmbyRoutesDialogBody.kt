/*
 * Renders the body of a dialog for managing Emby playback routes: a header with a speed-test
 * button, an optional cloud-routes button, a list of existing routes, and two fields for adding a
 * route. All state is hoisted. The caller owns the name, url and editing MutableStates and every
 * callback, and this composable only reads them and writes typed text back. Route rows are built
 * by RoutesListContent, and the save click goes to AddRouteAction, which receives the same field
 * states and close-button focus handle.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.brasatra.hdsky.model.EmbyRoute
import de.brasatra.hdsky.model.EmbyRouteHealth
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.tv.TvButton
import de.brasatra.hdsky.ui.tv.TvOutlinedTextField
import de.brasatra.hdsky.ui.tv.TvTextButton

import kotlin.text.isNotBlank

/**
 * The testing flag both disables the speed-test button and swaps its label, so a second test
 * cannot start while one is running. Passing null for onCloud hides the cloud button entirely.
 */
@Composable
internal fun EmbyRoutesDialogBody(
    routes: List<EmbyRoute>,
    health: Map<String, EmbyRouteHealth>,
    activeRouteId: String?,
    recommendedRouteId: String?,
    testing: Boolean,
    name: MutableState<String>,
    url: MutableState<String>,
    editing: MutableState<EmbyRoute?>,
    closeFocus: FocusRequester,
    onDismiss: () -> Unit,
    onCloud: (() -> Unit)?,
    onAdd: (String, String) -> Unit,
    onTest: () -> Unit,
    onSelect: (String) -> Unit,
    onRemove: (String) -> Unit,
) {
    // The outer column is capped at 480dp and scrolls, while the inner list is capped at 260dp, so
    // the input fields and buttons stay reachable by scrolling when the list is long.
    Column(
      Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState()).padding(18.dp),
      verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
          Text("播放线路", color = HDSkyText, fontSize = 19.sp)
          // The weighted spacer takes all free width, which pushes the test button to the right
          // edge.
          Spacer(Modifier.weight(1f))
          TvTextButton(onClick = onTest, enabled = !testing, content = { Text(if (testing) "测速中..." else "测速") })
        }
        if (onCloud != null) {
          TvTextButton(onClick = onCloud, content = { Text("云端线路") })
        }
        Text("选择线路后将连接新播放源，并从当前进度继续播放。", color = HDSkyMuted, fontSize = 11.sp)
        Text("支持批量粘贴线路，每行一条；延迟越低越适合当前网络。", color = HDSkyMuted, fontSize = 10.sp)
        LazyColumn(Modifier.heightIn(max = 260.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
          // RoutesListContent also receives editing, so the list and the form share the same
          // edited-route state.
          RoutesListContent(routes = routes, health = health, editing = editing, activeRouteId = activeRouteId, onSelect = onSelect, onRemove = onRemove, recommendedRouteId = recommendedRouteId)
        }
        // Both fields write straight into the hoisted states, so name and url always hold the
        // current text for the caller.
        TvOutlinedTextField(name.value, { name.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("名称（可选）") }, placeholder = { Text("公网 / 备用 / LAN") }, singleLine = true)
        // Multi-line so several routes can be pasted at once, one per line
        TvOutlinedTextField(url.value, { url.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Emby 服务器地址（本地线路）") }, placeholder = { Text("例如 192.168.1.10:8096") }, singleLine = false, maxLines = 6, minLines = 2)
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.End, modifier = Modifier.fillMaxWidth()) {
          // Attaching closeFocus here gives the caller and AddRouteAction a handle for moving
          // focus to this button.
          TvTextButton(onClick = onDismiss, modifier = Modifier.focusRequester(closeFocus), content = { Text("关闭") })
          // Only a non-blank address enables saving; the name may stay empty. After adding, focus
          // moves to the close button and both fields are cleared.
          TvButton(
            onClick = AddRouteAction(this, onAdd, closeFocus, name, url),
            enabled = url.value.isNotBlank(),
            colors = ButtonDefaults.buttonColors(HDSkyCyan),
            content = { Text("保存线路") },
          )
        }
    }
}
