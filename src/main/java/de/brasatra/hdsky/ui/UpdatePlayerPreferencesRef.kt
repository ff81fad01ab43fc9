/*
 * Passes an EmbyPlayerPreferences object unchanged to updatePlayerPreferences on the receiver.
 * invoke casts the receiver to EmbyViewModel on every call.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbyPlayerPreferences
import kotlin.jvm.internal.FunctionReferenceImpl

private class UpdatePlayerPreferencesRef(receiver: Any?) : FunctionReferenceImpl(
    1,
    receiver,
    EmbyViewModel::class.java,
    "updatePlayerPreferences",
    "updatePlayerPreferences(Lde/brasatra/hdsky/model/EmbyPlayerPreferences;)V",
    0
), (EmbyPlayerPreferences) -> Unit {
    override fun invoke(preferences: EmbyPlayerPreferences) {
        (receiver as EmbyViewModel).updatePlayerPreferences(preferences)
    }
}
