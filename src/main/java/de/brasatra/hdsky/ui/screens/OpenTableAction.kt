/*
 * Binds a fixed GameKind into the open-table callback, passing on the table, toggle flag and
 * player id unchanged and in order.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.model.GameTable

private class OpenTableAction(
    private val onOpenTable: (GameKind, GameTable, Boolean, Long) -> Unit,
    private val kind: GameKind
) : (GameTable, Boolean, Long) -> Unit {
    override fun invoke(table: GameTable, canToggle: Boolean, myPlayerId: Long) =
        onOpenTable(kind, table, canToggle, myPlayerId)
}
