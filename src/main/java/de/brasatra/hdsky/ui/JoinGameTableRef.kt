/*
 * Passes game kind, table id, room id and a Boolean completion callback straight to joinGameTable
 * on the PortalViewModel receiver.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.GameKind
import kotlin.jvm.internal.FunctionReferenceImpl

private class JoinGameTableRef(receiver: Any?) : FunctionReferenceImpl(
    4,
    receiver,
    PortalViewModel::class.java,
    "joinGameTable",
    "joinGameTable(Lde/brasatra/hdsky/model/GameKind;JJLkotlin/jvm/functions/Function1;)V",
    0
), (GameKind, Long, Long, (Boolean) -> Unit) -> Unit {
    /**
     * onComplete goes through unchanged, so joinGameTable alone decides when it is called and with
     * what result.
     */
    override fun invoke(kind: GameKind, tableId: Long, roomId: Long, onComplete: (Boolean) -> Unit) {
        (receiver as PortalViewModel).joinGameTable(kind, tableId, roomId, onComplete)
    }
}
