/*
 * Tracks a labelled pending action by id, with callbacks to retry or undo it.
 */
package de.brasatra.hdsky.model

data class TvPendingPersonalAction(
    val id: String,
    val label: String,
    val retry: () -> Unit,
    val undo: () -> Unit
)
