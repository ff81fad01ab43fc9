/*
 * Renders a bet line as its kind label, a space, then the amount formatted by formatNumber.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.DiceBetLine
import de.brasatra.hdsky.ui.formatNumber

private object BetLineLabel : (DiceBetLine) -> CharSequence {
    override fun invoke(line: DiceBetLine): CharSequence = "${line.kind.label} ${formatNumber(line.amount)}"
}
