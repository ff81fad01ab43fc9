/*
 * Six-argument function that hands game kind, enabled flag, minimum and maximum amount, rounds and
 * the Boolean completion callback to setGameAutoSignup on the PortalViewModel it holds.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.GameKind
import kotlin.jvm.internal.Lambda

private class GameAutoSignupLambda(
    private val viewModel: PortalViewModel
) : Lambda<Unit>(6),
    (GameKind, Boolean, Long, Long, Int, (Boolean) -> Unit) -> Unit {
    override fun invoke(kind: GameKind, enabled: Boolean, minAmount: Long, maxAmount: Long, rounds: Int, onComplete: (Boolean) -> Unit) {
        viewModel.setGameAutoSignup(kind, enabled, minAmount, maxAmount, rounds, onComplete)
    }
}
