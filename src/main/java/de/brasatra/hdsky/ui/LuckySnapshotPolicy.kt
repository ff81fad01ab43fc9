/*
 * Takes incoming's fields but keeps current's lastResult when incoming has none.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.LuckySnapshot

fun mergeLuckySnapshot(current: LuckySnapshot?, incoming: LuckySnapshot): LuckySnapshot {
    return incoming.copy(lastResult = incoming.lastResult ?: current?.lastResult)
}
