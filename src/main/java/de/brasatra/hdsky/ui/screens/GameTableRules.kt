package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.model.GamePlayer
import de.brasatra.hdsky.model.GameSnapshot

/**
 * LUCKY and HORSE have no per-player turns. TENHALF counts as my turn whenever an active round
 * offers hit, stand or fold.
 */
fun isOwnGameTurn(kind: GameKind, game: GameSnapshot): Boolean =
    when (kind) {
        GameKind.LUCKY,
        GameKind.HORSE,
        -> {
            false
        }
        GameKind.ZHAJINHUA -> {
            game.selfJoined && game.selfIsTurn
        }
        GameKind.SHOWHAND -> {
            game.selfJoined && game.selfIsTurn
        }
        GameKind.TENHALF -> {
            game.active && game.actions.any { action -> action == "hit" || action == "stand" || action == "fold" }
        }
    }

/**
 * A status only containing 弃牌 also counts, so 超时弃牌 moves the player to the side table.
 */
internal fun isZhajinhuaChildPlayer(player: GamePlayer): Boolean =
    player.folded ||
        !player.alive ||
        player.status.contains("弃牌") ||
        player.status.equals("fold", ignoreCase = true) ||
        player.status.equals("folded", ignoreCase = true)
