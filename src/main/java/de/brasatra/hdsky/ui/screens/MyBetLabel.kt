/*
 * Renders a placed bet as its kind label, a space, then the amount formatted by formatNumber.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.DiceMyBet
import de.brasatra.hdsky.ui.formatNumber

private object MyBetLabel : (DiceMyBet) -> CharSequence {
    override fun invoke(bet: DiceMyBet): CharSequence = "${bet.kind.label} ${formatNumber(bet.amount)}"
}
