/*
 * Links library ordering to cloud sync. It tracks the current account uid and whether that
 * account's local library list has loaded. Only once both hold can remote entries be restored into
 * the store and the UI state. Local edits reach the sync through changed.
 */
package de.brasatra.hdsky.ui

import android.content.Context
import android.content.SharedPreferences
import de.brasatra.hdsky.data.EmbyLibrarySettingsStore
import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.model.EmbyLibrarySection
import de.brasatra.hdsky.model.EmbyLibrarySetting
import de.brasatra.hdsky.model.EmbySession
import de.brasatra.hdsky.model.EmbyUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class TvLibraryOrderBinding(context: Context, scope: CoroutineScope, preferences: SharedPreferences, private val store: EmbyLibrarySettingsStore, private val state: MutableStateFlow<EmbyUiState>, private val session: () -> EmbySession?) {
    /**
     * Stays 0 until account is called, and restore ignores any uid that is not positive.
     */
    private var uid = 0L
    /**
     * Starts false, is set by loaded, and is cleared whenever account switches to a different uid.
     */
    private var ready = false
    private val sync = EmbyLibraryCloudSync(
        scope = scope, api = PortalLibraryCloudApi(PortalApi(context)), preferences = preferences,
        reportLimit = { state.update { it.copy(message = "媒体库排序超过200项，同步未完成；已保留本机编辑") } },
        restore = { entries ->
            val owner = session()
            // Only apply remote order once the local library list for this account has loaded.
            if (ready && owner != null && store.ownerUid == uid && uid > 0) {
                val libraries = state.value.librarySettings.map { it.library }
                val settings = store.restoreCloud(owner, entries, libraries)
                state.update { value ->
                    val sections = value.librarySections.associateBy { it.library.id }
                    val visibleLibraries = settings.filter { it.visible }.map { it.library }
                    val
                        // Sections follow the restored settings order, and a visible library
                        // without a loaded section gets one built from just its library.
                        visibleSections = settings.filter { it.visible }.map { setting -> sections[setting.library.id] ?: EmbyLibrarySection(setting.library) }
                    value.copy(librarySettings = settings, librarySections = visibleSections, libraries = visibleLibraries)
                }
            }
        },
    )

    fun account(value: Long) {
        // Calling again with the same uid keeps ready, so restore is not blocked again for the
        // same account.
        if (uid != value) ready = false
        uid = value
        sync.account(value)
    }
    fun loaded() { ready = true; sync.loaded() }
    fun changed(values: List<EmbyLibrarySetting>) = sync.changed(values)
}
