/*
 * Provides the Compose settings UI and state for a metadata fallback that shares its preferences
 * through EmbyMetadataFallback. EmbyMetadataSettings stores the "enabled" flag that the switch
 * toggles, and on demand it queries a portal status endpoint, showing the result as text.
 * rememberMetadataSupplement reads the same preferences and listens for changes, so editing a
 * setting runs its producer again.
 */
package de.brasatra.hdsky.ui.screens

import android.content.SharedPreferences

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext

import de.brasatra.hdsky.data.EmbyMetadataFallback
import de.brasatra.hdsky.data.MetadataSupplement
import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.ui.tv.TvButton
import de.brasatra.hdsky.ui.tv.TvSwitch

import kotlinx.coroutines.launch


@Composable
fun EmbyMetadataSettings() {
    val context = LocalContext.current.applicationContext
    val preferences = remember(context) { EmbyMetadataFallback.preferences(context) }
    // Defaults to true when the key is absent, so the switch starts on until the user turns it
    // off.
    var enabled by remember { mutableStateOf(preferences.getBoolean("enabled", true)) }
    // An empty string means no check has run yet, and the status text below stays hidden until one
    // has.
    var serviceState by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text("自动补齐缺失海报")
        TvSwitch(
            checked = enabled,
            onCheckedChange = {
                enabled = it
                preferences.edit().putBoolean("enabled", it).apply()
            }
        )
        Text("通过 VPS 获取影视海报与简介，已补齐资料共享给所有用户。")
        TvButton(
            onClick = {
                scope.launch {
                    // Any exception from the request becomes the unavailable message instead of
                    // escaping the coroutine.
                    serviceState = try {
                        val status = PortalApi(context).get("/api/portal/media-metadata/status")
                        // optBoolean yields false when the field is absent, so a reply without
                        // "configured" reports missing credentials.
                        if (status.optBoolean("configured")) "共享资料服务已就绪"
                        else "VPS 尚未配置 TMDB 凭据"
                    } catch (_: Exception) {
                        "资料服务暂不可用，请确认社区登录状态"
                    }
                }
            }
        ) { Text("检查共享服务") }
        if (serviceState.isNotEmpty()) Text(serviceState)
        Text("This product uses the TMDB API but is not endorsed or certified by TMDB.")
    }
}

@Composable
fun rememberMetadataSupplement(
    item: EmbyMediaItem,
    missing: Boolean = false
): MetadataSupplement? {
    val context = LocalContext.current.applicationContext
    val preferences = remember(context) { EmbyMetadataFallback.preferences(context) }
    // Seeded from the stored "revision" value, then changed only by the listener; its only role
    // here is to serve as a produceState key.
    var revision by remember { mutableLongStateOf(preferences.getLong("revision", 0)) }
    // Any preference change bumps the revision so the supplement below is produced again.
    DisposableEffect(preferences) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            revision++
        }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        onDispose { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }

    // A change to item, revision or missing restarts the producer, and the peek result is shown at
    // once as the initial value.
    return produceState(
        initialValue = EmbyMetadataFallback.peek(item),
        item,
        revision,
        missing
    ) {
        value = EmbyMetadataFallback.peek(item)
        // The producer publishes the peek result first, then calls resolve only when missing is
        // true or needsPoster(item) returns true; otherwise the peeked value stands.
        if (missing || EmbyMetadataFallback.needsPoster(item)) {
            value = EmbyMetadataFallback.resolve(context, item)
        }
    }.value
}
