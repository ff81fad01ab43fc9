/*
 * Removes every non-digit character from typed text before forwarding it, so "1a2" becomes "12".
 */
package de.brasatra.hdsky.ui.screens

internal class HorseRaceAmountFilter(private val onRaceAmountChange: (String) -> Unit) : (String) -> Unit {
        override fun invoke(text: String) = onRaceAmountChange(text.filter(Char::isDigit))
    }
