/*
 * Takes an action string, a table id and an amount, and forwards them in that order to gameAction
 * on the PortalViewModel receiver.
 */
package de.brasatra.hdsky.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class GameActionRef(receiver: Any?) : FunctionReferenceImpl(
    3,
    receiver,
    PortalViewModel::class.java,
    "gameAction",
    "gameAction(Ljava/lang/String;JJ)V",
    0
), (String, Long, Long) -> Unit {
    override fun invoke(action: String, tableId: Long, amount: Long) {
        (receiver as PortalViewModel).gameAction(action, tableId, amount)
    }
}
