/*
 * Draws a transfer form with a recipient UID field, an amount field and a submit button. Both
 * fields write filtered text into MutableState owned by the caller. The button hands the current
 * strings to onTransferPreview without parsing them, and it is disabled while state.busy is true.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType

import de.brasatra.hdsky.model.PortalUiState
import de.brasatra.hdsky.ui.HDSkyMint
import de.brasatra.hdsky.ui.SectionTitle
import de.brasatra.hdsky.ui.tv.TvButton
import de.brasatra.hdsky.ui.tv.TvOutlinedTextField

internal class WalletTransferContent(
    private val transferUid: MutableState<String>,
    private val transferAmount: MutableState<String>,
    private val state: PortalUiState,
    private val onTransferPreview: (String, String) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        SectionTitle("转赠银元", "确认收款 UID 后再提交")
        TvOutlinedTextField(
            value = transferUid.value,
            onValueChange = { transferUid.value = it.filter(Char::isDigit) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("收款 UID") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
        TvOutlinedTextField(
            value = transferAmount.value,
            onValueChange = { transferAmount.value = it.filter { char -> char.isDigit() || char == '.' } },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("银元数量") },
            suffix = { Text("M") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
        TvButton(
            onClick = { onTransferPreview(transferUid.value, transferAmount.value) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.busy,
            colors = ButtonDefaults.buttonColors(containerColor = HDSkyMint),
        ) { Text("预览并确认") }
    }
}
