/*
 * Labels a result as its line's kind label joined, without a space, to betStatusLabel's text.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.DiceBetResult

private object ResultLabel : (DiceBetResult) -> CharSequence {
    override fun invoke(result: DiceBetResult): CharSequence = "${result.line.kind.label}${betStatusLabel(result)}"
}
