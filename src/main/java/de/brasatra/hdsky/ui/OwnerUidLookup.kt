/*
 * Reads the owner uid from library settings anew on every call.
 */
package de.brasatra.hdsky.ui

internal class OwnerUidLookup(private val model: EmbyViewModel) : () -> Long {
    override fun invoke(): Long = model.librarySettingsStore.ownerUid
}
