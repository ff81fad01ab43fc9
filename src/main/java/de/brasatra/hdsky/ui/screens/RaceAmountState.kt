/*
 * Factory object that creates a new string state whose initial race amount text is 100.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object RaceAmountState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("100")
}
