/*
 * Tracks two chat UI flags, open and collapsed, as StateFlows backed by shared preferences.
 * initialize loads the stored values. Before it runs, setOpen and setCollapsed only update the
 * flows and persist nothing, because preferences is still null.
 */
package de.brasatra.hdsky.ui

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object ChatVisibilityStore {
    private const val PREFERENCES = "game_chat_preferences"
    private const val GLOBAL_KEY = "chat_open"
    private const val LEGACY_PREFIX = "chat_open_"
    private const val COLLAPSED_KEY = "chat_collapsed"

    private var preferences: SharedPreferences? = null
    private val _open = MutableStateFlow(false)
    private val _collapsed = MutableStateFlow(false)
    val open: StateFlow<Boolean> = _open.asStateFlow()
    val collapsed: StateFlow<Boolean> = _collapsed.asStateFlow()

    fun initialize(context: Context) {
        // Later calls return at once, so the stored values are loaded only on the first call.
        if (preferences != null) return
        val store = context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        preferences = store
        // Once the global key exists it wins. Because setOpen always writes it, the legacy
        // fallback only matters until the first persisted setOpen.
        _open.value = if (store.contains(GLOBAL_KEY)) {
            store.getBoolean(GLOBAL_KEY, false)
        } else {
            // Without the global key, open if any per-room legacy key was set.
            store.all.entries.any { (key, value) ->
                key.startsWith(LEGACY_PREFIX) && value == true
            }
        }
        _collapsed.value = store.getBoolean(COLLAPSED_KEY, false)
    }

    fun setOpen(value: Boolean) {
        _open.value = value
        preferences?.edit()?.putBoolean(GLOBAL_KEY, value)?.apply()
    }

    fun setCollapsed(value: Boolean) {
        _collapsed.value = value
        preferences?.edit()?.putBoolean(COLLAPSED_KEY, value)?.apply()
    }
}
