/*
 * Renders the body of an add-server dialog: a kind selector, text fields for the connection
 * details, a switch for hiding the URL, and cancel and add buttons. All form state is hoisted:
 * each control reads and writes a MutableState supplied by the caller, so the caller owns the
 * values, keeps them across recomposition and can reset them. Control leaves only through the two
 * callbacks. Cancel calls onDismiss, and add passes the current values unchanged to onAdd, with no
 * validation done here.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.DownloaderKind
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.tv.TvButton
import de.brasatra.hdsky.ui.tv.TvOutlinedTextField
import de.brasatra.hdsky.ui.tv.TvTextButton

/**
 * onAdd takes five String parameters in a row, so the argument order in the add button must match
 * this list exactly, because a swap would still compile.
 */
@Composable
internal fun AddServerDialogContent(
    name: MutableState<String>,
    url: MutableState<String>,
    username: MutableState<String>,
    password: MutableState<String>,
    group: MutableState<String>,
    hideUrl: MutableState<Boolean>,
    kind: MutableState<DownloaderKind>,
    onDismiss: () -> Unit,
    onAdd: (
        kind: DownloaderKind,
        name: String,
        url: String,
        username: String,
        password: String,
        group: String,
        hideUrl: Boolean,
    ) -> Unit,
) {
    // Scrolling keeps the lower fields and buttons reachable when the dialog is shorter than the
    // form. Padding comes after verticalScroll, so it sits inside the scrolled content and scrolls
    // with it.
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("添加服务器", color = HDSkyText, fontSize = 24.sp)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            DownloaderKindButton(
                label = DownloaderKind.QBITTORRENT.label,
                selected = kind.value == DownloaderKind.QBITTORRENT,
                modifier = Modifier.weight(1f),
            ) {
                // The name is replaced only when it is blank or still the other kind's default. A
                // name the user typed, such as one naming their own box, survives switching kinds.
                // A blank name is filled in even when the already selected button is pressed
                // again.
                kind.value = DownloaderKind.QBITTORRENT
                if (name.value.isBlank() || name.value == DownloaderKind.TRANSMISSION.defaultServerName) {
                    name.value = DownloaderKind.QBITTORRENT.defaultServerName
                }
            }
            DownloaderKindButton(
                label = DownloaderKind.TRANSMISSION.label,
                selected = kind.value == DownloaderKind.TRANSMISSION,
                modifier = Modifier.weight(1f),
            ) {
                // Mirrors the qBittorrent branch: only a blank name or the qBittorrent default is
                // swapped for the Transmission default.
                kind.value = DownloaderKind.TRANSMISSION
                if (name.value.isBlank() || name.value == DownloaderKind.QBITTORRENT.defaultServerName) {
                    name.value = DownloaderKind.TRANSMISSION.defaultServerName
                }
            }
        }
        TvOutlinedTextField(
            value = name.value,
            onValueChange = { name.value = it },
            label = { Text("名称") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // kind.value is read during composition, so the label changes to the selected kind's base
        // URL hint as soon as the kind buttons change it.
        TvOutlinedTextField(
            value = url.value,
            onValueChange = { url.value = it },
            label = { Text(kind.value.defaultBaseUrlHint) },
            singleLine = true,
            placeholder = { Text("地址") },
            modifier = Modifier.fillMaxWidth(),
        )
        TvOutlinedTextField(
            value = username.value,
            onValueChange = { username.value = it },
            label = { Text("用户名") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // The transformation only masks what is drawn. password.value still holds the plain text,
        // and that is what onAdd receives.
        TvOutlinedTextField(
            value = password.value,
            onValueChange = { password.value = it },
            label = { Text("密码") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth(),
        )
        TvOutlinedTextField(
            value = group.value,
            onValueChange = { group.value = it },
            label = { Text("分组") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // hideUrl is only stored here. Its effect depends on whatever onAdd does with the flag.
        SwitchRow(
            label = "隐藏服务器地址",
            checked = hideUrl.value,
        ) { hideUrl.value = it }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            TvTextButton(onClick = onDismiss) { Text("取消") }
            // The states are read when the button is clicked, not when it is composed, so onAdd
            // gets the latest edits. Blank fields are passed through as they are.
            TvButton(
                onClick = {
                    onAdd(
                        kind.value,
                        name.value,
                        url.value,
                        username.value,
                        password.value,
                        group.value,
                        hideUrl.value,
                    )
                },
            ) { Text("添加") }
        }
    }
}
