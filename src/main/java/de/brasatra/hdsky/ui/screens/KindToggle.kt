/*
 * Binds one bet kind to a toggle callback, giving a no-argument handler.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.DiceBetKind

private class KindToggle(
    private val onToggle: (DiceBetKind) -> Unit,
    private val kind: DiceBetKind,
) : () -> Unit {
    override fun invoke() {
        onToggle(kind)
    }
}
