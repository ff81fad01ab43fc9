/*
 * Shows a centered screen that offers to open a disc-image source in an external app registered
 * for "video/iso". It also offers an optional in-app retry and a back action. On tap, the button
 * first asks the package manager whether any activity can handle the view intent. If none can, or
 * if the launch throws ActivityNotFoundException, it sets a flag that shows a missing-player
 * notice instead of opening anything. That flag is tied to the source's play session, so each new
 * session starts without the notice.
 */
package de.brasatra.hdsky.ui.screens

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.model.EmbyPlaybackSource
import de.brasatra.hdsky.ui.tv.TvButton
import de.brasatra.hdsky.ui.tv.TvTextButton

@Composable
fun EmbyIsoPlaybackChoice(
    title: String,
    source: EmbyPlaybackSource,
    close: () -> Unit,
    message: String = "此原盘暂需使用支持 ISO 的外部播放器打开。",
    retry: (() -> Unit)? = null
) {
    val context = LocalContext.current
    // Keyed on playSessionId, so the flag survives recomposition but returns to false when a
    // different session is shown.
    val hasMissingPlayer = remember(source.playSessionId) { mutableStateOf(false) }
    Column(
        Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(title, style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(16.dp))
        Text(message)
        Spacer(Modifier.height(16.dp))
        TvButton(
            onClick = {
                try {
                    val intent = Intent(Intent.ACTION_VIEW)
                        .setDataAndType(Uri.parse(source.url), "video/iso")
                    // Checking with MATCH_DEFAULT_ONLY before launching lets the screen show its
                    // own notice instead of opening a chooser with no targets.
                    if (context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty()) {
                        hasMissingPlayer.value = true
                    } else {
                        context.startActivity(Intent.createChooser(intent, "选择原盘播放器"))
                    }
                } catch (error: ActivityNotFoundException) {
                    hasMissingPlayer.value = true
                }
            }
        ) { Text("使用外部播放器打开") }
        if (hasMissingPlayer.value) {
            Text("没有找到可用的播放器，请安装支持 ISO 的播放器后重试")
        }
        // The in-app option appears only when a retry callback is passed, since the default null
        // hides it.
        retry?.let {
            TvTextButton(onClick = it) { Text("使用应用内播放器播放") }
        }
        TvTextButton(onClick = close) { Text("返回") }
    }
}
