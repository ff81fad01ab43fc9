/*
 * Turns a no-argument click into a call to onTransferPreview with the uid and amount text, read
 * when clicked rather than when constructed.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

@Suppress("ktlint:standard:lambda-param-in-new-line")
internal class TransferPreviewClick (
    private val onTransferPreview: (String, String) -> Unit,
    private val transferUid: MutableState<String>,
    private val transferAmount: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        onTransferPreview(
            transferUid.value,
            transferAmount.value
        )
    }
}
