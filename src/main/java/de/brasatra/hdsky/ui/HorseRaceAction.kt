/*
 * Forwards an action name and a race number to PortalViewModel.horseRaceAction without checking
 * either value.
 */
package de.brasatra.hdsky.ui

internal class HorseRaceAction(
    private val viewModel: PortalViewModel,
) : (String, Long) -> Unit {
    override fun invoke(action: String, race: Long) {
        viewModel.horseRaceAction(action, race)
    }
}
