/*
 * Reports an "adopt" action with the name state's value as it stands at click time, not when the
 * action was built.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

internal class HorseScreenAdoptAction(private val onAction: (String, String) -> Unit, private val name: MutableState<String>) : () -> Unit { override fun invoke() = onAction("adopt", name.value) }
