/*
 * Callback that overwrites the held round id with each id it receives. A repeated id leaves the
 * value unchanged.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableLongState

private class GamesScreen15TableRoundUpdate(
    private val tableRoundId: MutableLongState
) : Function1<Long, Unit> {

    override fun invoke(roundId: Long) {
        tableRoundId.longValue = roundId
    }
}
