/*
 * Suspend function object that fetches the horse snapshot through the model's API.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.HorseSnapshot

internal class LoadHorseLambda(private val model: PortalViewModel) : suspend () -> HorseSnapshot {
    override suspend fun invoke(): HorseSnapshot = model.api.horse()
}
