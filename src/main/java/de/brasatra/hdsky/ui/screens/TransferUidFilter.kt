/*
 * Keeps only the digits of each edit before storing it, so typing "12a3" leaves "123" in
 * transferUid.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

@Suppress("ktlint:standard:lambda-param-in-new-line")
internal class TransferUidFilter (
    private val transferUid: MutableState<String>
) : (String) -> Unit {
    override fun invoke(uid: String) {
        transferUid.value = uid.filter { it.isDigit() }
    }
}
