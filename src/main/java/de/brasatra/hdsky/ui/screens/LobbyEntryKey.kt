/*
 * Uses storage keys as list keys, matching what DragChangeHandler compares.
 */
package de.brasatra.hdsky.ui.screens

private object LobbyEntryKey : (LobbyEntry) -> Any {
    override fun invoke(entry: LobbyEntry): Any = entry.storageKey
}
