/*
 * A GameKind callback object whose invoke body is empty.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.GameKind

internal object PrepareMiniAppKindHandler : (GameKind) -> Unit {
    override fun invoke(kind: GameKind) {}
}
