/*
 * Lays out a sign-in card inside a SectionCard: title, subtitle, server address, user name and
 * masked password fields, an optional error line and the submit button. Every value and flag comes
 * in as a parameter, and each edit and the submit press go out through callbacks. The card
 * therefore only shows what the caller holds and keeps no state of its own.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.SectionCard
import de.brasatra.hdsky.ui.tv.TvButton
import de.brasatra.hdsky.ui.tv.TvOutlinedTextField

/**
 * Sign-in card of a media library (music, and video in the media room): server address, user name
 * and password, with the last error under the fields. The button is disabled while signing in.
 */
@Composable
fun EmbyMusicLoginCard(
    title: String,
    subtitle: String,
    serverUrl: String,
    username: String,
    password: String,
    error: String?,
    loading: Boolean,
    onServerUrlChange: (String) -> Unit,
    onUsernameChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onSubmit: () -> Unit,
    modifier: Modifier = Modifier
) {
    SectionCard(modifier) {
        // The title and subtitle are drawn here directly with fixed sizes, rather than through
        // SectionTitle.
        Text(title, color = HDSkyText, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
        Text(subtitle, color = HDSkyMuted, fontSize = 11.sp)
        TvOutlinedTextField(
            value = serverUrl,
            onValueChange = onServerUrlChange,
            label = { Text("服务器地址") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        TvOutlinedTextField(
            value = username,
            onValueChange = onUsernameChange,
            label = { Text("用户名") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        // Masking affects only display; the password parameter and onPasswordChange carry the
        // plain text.
        TvOutlinedTextField(
            value = password,
            onValueChange = onPasswordChange,
            label = { Text("密码") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth()
        )
        // Any non-null error is shown, even a blank one, and it uses a fixed colour literal rather
        // than the theme's error colour.
        error?.let { Text(it, color = Color(0xFFFF9A9A), fontSize = 12.sp) }
        // Disabled while loading so submit cannot fire twice; the label switches to a "signing
        // in…" text instead of showing a spinner.
        TvButton(onClick = onSubmit, enabled = !loading, modifier = Modifier.fillMaxWidth()) {
            Text(if (loading) "正在登录…" else "登录")
        }
    }
}
