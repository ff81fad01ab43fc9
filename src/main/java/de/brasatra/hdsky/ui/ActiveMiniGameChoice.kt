/*
 * Decides which mini game to show by testing each snapshot for the current user's participation,
 * then scanning a priority list headed by the caller's preference.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.model.GameSnapshot
import de.brasatra.hdsky.model.HorseSnapshot

// Picks the preferred game if the user takes part in it, otherwise the first joined game in fixed order.
internal fun chooseActiveMiniGame(
    preferred: GameKind,
    zhajinhua: GameSnapshot?,
    tenhalf: GameSnapshot?,
    horse: HorseSnapshot?,
    showhand: GameSnapshot? = null,
): GameKind? {
    // The order of adds does not matter here, because only the list below sets the priority.
    val activeGames = buildSet {
        if (zhajinhua.isSelfParticipating()) add(GameKind.ZHAJINHUA)
        if (showhand.isSelfParticipating()) add(GameKind.SHOWHAND)
        if (tenhalf.isSelfParticipating()) add(GameKind.TENHALF)
        if (horse.isSelfParticipating()) add(GameKind.HORSE)
    }
    // With preferred HORSE and joins in ZHAJINHUA and HORSE, the result is HORSE; with preferred
    // TENHALF, it is ZHAJINHUA; with no joins, null. A preferred kind outside these four never
    // matches.
    return listOf(
        preferred,
        GameKind.ZHAJINHUA,
        GameKind.SHOWHAND,
        GameKind.TENHALF,
        GameKind.HORSE,
    ).firstOrNull { it in activeGames }
}

/**
 * A null snapshot or an inactive game counts as not taking part; otherwise joining, dealing or a
 * player flagged as self is enough.
 */
private fun GameSnapshot?.isSelfParticipating(): Boolean = this?.let { snapshot ->
        snapshot.active && (
            snapshot.selfJoined ||
                snapshot.selfIsDealer ||
                snapshot.players.any { player -> player.isSelf }
        )
    } == true

/**
 * Either race counts, but only if it is both active and joined; a null snapshot gives false.
 */
private fun HorseSnapshot?.isSelfParticipating(): Boolean = this?.let { snapshot ->
        (snapshot.playerRace.active && snapshot.playerRace.joined) ||
            (snapshot.officialRace.active && snapshot.officialRace.joined)
    } == true
