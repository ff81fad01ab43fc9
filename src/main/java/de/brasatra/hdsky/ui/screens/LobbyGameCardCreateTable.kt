/*
 * Builds a click handler that stores createAmount for this kind through rememberGameAmount, then
 * calls onCreateTable with the same amount.
 */
package de.brasatra.hdsky.ui.screens

import android.content.Context
import de.brasatra.hdsky.model.GameKind

internal fun LobbyGameCardCreateTable(
    context: Context,
    kind: GameKind,
    createAmount: Long,
    onCreateTable: (Long) -> Unit,
): () -> Unit = {
            rememberGameAmount(context, kind, createAmount)
            onCreateTable(createAmount)
        }
