/*
 * Writes typed text into the shared name state cut to 12 characters, so longer input never reaches
 * the state.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

internal class HorseScreenNameChange(private val name: MutableState<String>) : (String) -> Unit { override fun invoke(value: String) { name.value = value.take(12) } }
