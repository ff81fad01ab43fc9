/*
 * Supplies a new mutable integer state starting at zero on each call.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

private object PageStateInit : () -> MutableIntState {
    override fun invoke(): MutableIntState = mutableIntStateOf(0)
}
