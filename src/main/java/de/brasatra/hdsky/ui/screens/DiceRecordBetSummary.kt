/*
 * Formats one bet as its kind's label followed straight by the amount, with no separator between
 * them.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.DiceMyBet

private class DiceRecordBetSummary : (DiceMyBet) -> CharSequence {
    override fun invoke(bet: DiceMyBet): CharSequence {
        return "${bet.kind.label}${bet.amount}"
    }
}
