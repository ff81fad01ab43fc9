/*
 * Binds a fixed GameKind into the create-table callback, so callers supply only the player id.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.GameKind

private class CreateTableAction(
    private val onCreateTable: (GameKind, Long) -> Unit,
    private val kind: GameKind
) : (Long) -> Unit {
    override fun invoke(myPlayerId: Long) = onCreateTable(kind, myPlayerId)
}
