/*
 * Passes each emitted Boolean to the model's game chat as its enabled flag.
 */
package de.brasatra.hdsky.ui

import kotlinx.coroutines.flow.FlowCollector

internal class GameChatEnabledCollector(private val model: PortalViewModel): FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) { model.gameChat.setEnabled(value) }
}
