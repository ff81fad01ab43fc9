/*
 * Shows the media-server sign-in form. EmbyLoginScreen centres EmbyLoginCard on the full screen
 * and caps its width. The card reads the three inputs, the last error and the loading flag from
 * EmbyUiState, and sends each edit and the login press back through the callbacks. No state is
 * held here, so the fields only change once the caller updates EmbyUiState.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.ui.SectionCard
import de.brasatra.hdsky.ui.SectionTitle
import de.brasatra.hdsky.ui.tv.TvButton
import de.brasatra.hdsky.ui.tv.TvOutlinedTextField

/** The video sign-in page: the sign-in card in the middle of the screen. */
@Composable
fun EmbyLoginScreen(
    title: String,
    message: String,
    state: EmbyUiState,
    onServerUrlChange: (String) -> Unit,
    onUsernameChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onLogin: () -> Unit,
) {
    // The padding keeps the card off the screen edges, and the centred Box places it in the middle
    // both ways.
    Box(modifier = Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        // The screen's message becomes the card's subtitle, and widthIn caps the card at 520dp so
        // it does not stretch across a wide TV screen.
        EmbyLoginCard(title, message, state, onServerUrlChange, onUsernameChange, onPasswordChange, onLogin, Modifier.widthIn(max = 520.dp))
    }
}

/** Server address, user name and password of the media server, with the error of the last try. */
@Composable
fun EmbyLoginCard(
    title: String,
    subtitle: String,
    state: EmbyUiState,
    onServerUrlChange: (String) -> Unit,
    onUsernameChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onLogin: () -> Unit,
    modifier: Modifier = Modifier,
) {
    SectionCard(modifier = modifier) {
        SectionTitle(title = title, subtitle = subtitle)
        // Each field shows the state's current input and reports edits through its callback;
        // typing changes nothing until the caller writes the new value back into the state.
        TvOutlinedTextField(
            value = state.serverUrlInput,
            onValueChange = onServerUrlChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("EMBY 地址") },
            singleLine = true,
        )
        TvOutlinedTextField(
            value = state.usernameInput,
            onValueChange = onUsernameChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("用户名") },
            singleLine = true,
        )
        // The transformation only masks what is drawn; passwordInput still holds the plain text.
        TvOutlinedTextField(
            value = state.passwordInput,
            onValueChange = onPasswordChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("密码") },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
        )
        // A null or blank error, for example an empty string after a reset, leaves no line; only a
        // non-blank message is shown.
        state.error?.takeIf { it.isNotBlank() }?.let {
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        // Disabled while loading, so a second login cannot start until the first finishes.
        TvButton(onClick = onLogin, enabled = !state.loading, modifier = Modifier.fillMaxWidth()) {
            // While loading, a spinner is drawn before the label; the else branch adds no content.
            if (state.loading) CircularProgressIndicator(modifier = Modifier.padding(end = 8.dp)) else Unit
            Text("登录")
        }
    }
}
