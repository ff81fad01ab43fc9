/*
 * Stores typed race amount text in the shared state exactly as given, with no filtering or length
 * limit.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

internal class HorseScreenRaceAmountChange(private val raceAmount: MutableState<String>) : (String) -> Unit { override fun invoke(value: String) { raceAmount.value = value } }
