/*
 * Sets the given routes-open state to false through EmbyPlaybackHostHelper when invoked.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

internal class CloseRoutesAction(private val routesOpen: MutableState<Boolean>) : () -> Unit { override fun invoke() { EmbyPlaybackHostHelper.writeRoutesOpen(routesOpen, false) } }
