package de.brasatra.hdsky.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Renaming this key drops previously saved orders.
 */
private const val LOBBY_ORDER_KEY = "game_order_v1"
private const val LOBBY_ORDER_PREFERENCES = "game_lobby_settings"

internal fun defaultLobbyOrder(): List<LobbyEntry> = LobbyEntry.entries.toList()

internal fun loadLobbyOrder(context: Context): List<LobbyEntry> {
    val raw = context.getSharedPreferences(LOBBY_ORDER_PREFERENCES, Context.MODE_PRIVATE)
        .getString(LOBBY_ORDER_KEY, null)
    // Keys that fromStorageKey does not recognize are dropped. A missing preference gives an empty
    // list, which yields the default order.
    val saved = raw?.split(',')?.mapNotNull(LobbyEntry::fromStorageKey).orEmpty()
    return normalizeLobbyOrder(saved)
}

internal fun saveLobbyOrder(context: Context, order: List<LobbyEntry>) {
    context.getSharedPreferences(LOBBY_ORDER_PREFERENCES, Context.MODE_PRIVATE)
        .edit()
        .putString(LOBBY_ORDER_KEY, normalizeLobbyOrder(order).joinToString(",") { it.storageKey })
        .apply()
}

// Appends any entries missing from the given order and drops duplicates.
internal fun normalizeLobbyOrder(order: List<LobbyEntry>): List<LobbyEntry> =
    (order + defaultLobbyOrder()).distinct()

// Normalizes the new order, shows it and saves it at once, so the saved order always matches what
// is shown.
internal fun updateOrder(context: Context, orderedEntries: MutableState<List<LobbyEntry>>, entries: List<LobbyEntry>) {
    orderedEntries.value = normalizeLobbyOrder(entries)
    saveLobbyOrder(context, orderedEntries.value)
}
