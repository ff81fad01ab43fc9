/*
 * Builds a lazy-list item lambda that draws the exchange card: two direction buttons, a numeric
 * amount field, a row of preset amounts, a hint that depends on direction, and a confirm button.
 * All inputs live in MutableState holders owned by the caller. Every handler object receives those
 * holders and writes back into them. The card recomposes from them and keeps no state of its own.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.Account
import de.brasatra.hdsky.model.PortalUiState
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.SectionCard
import de.brasatra.hdsky.ui.SectionTitle
import de.brasatra.hdsky.ui.tv.TvButton
import de.brasatra.hdsky.ui.tv.TvOutlinedButton
import de.brasatra.hdsky.ui.tv.TvOutlinedTextField

/**
 * Returns the content instead of emitting it, so a caller can hand it to a lazy list item; the
 * lambda captures the state holders and reads them on every recomposition.
 */
@Suppress("ktlint:standard:lambda-param-in-new-line")
internal fun ExchangeItemContent(
    exchangeAmount: MutableState<String>,
    state: PortalUiState,
    exchangeConfirm: MutableState<Boolean>,
    direction: MutableState<String>
): @Composable LazyItemScope.() -> Unit = {
    SectionCard {
        SectionTitle(
            title = "兑换",
            subtitle = "在两种社区资产之间快速转换"
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Selection depends only on whether direction.value is "yin" or "mo"; any other value
            // leaves both buttons unselected.
            DirectionButton(
                label = "魔力 → 银元",
                selected = direction.value == "yin",
                onClick = DirectionYinClick(direction)
            )
            DirectionButton(
                label = "银元 → 魔力",
                selected = direction.value == "mo",
                onClick = DirectionMoClick(direction)
            )
        }
        // Every edit goes through ExchangeAmountChange, and the suffix is rebuilt from the current
        // direction.
        TvOutlinedTextField(
            value = exchangeAmount.value,
            onValueChange = ExchangeAmountChange(exchangeAmount),
            modifier = Modifier.fillMaxWidth(),
            label = ExchangeFieldPlaceholder,
            suffix = ExchangeDirectionLabel(direction),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true
        )
        // Preset amounts for quick selection
        val amounts = listOf("10000", "50000", "100000", "500000")
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // One button per preset, each with weight 1 so the four share the row equally; a click
            // passes that preset string and exchangeAmount to AmountChoiceClick.
            val amountIterator: Iterator<String> =
                amounts.iterator()
            while (amountIterator.hasNext()) {
                val amount: String =
                    amountIterator.next()
                TvOutlinedButton(
                    onClick =
                        AmountChoiceClick(
                            amount,
                            exchangeAmount
                        ),
                    modifier =
                        Modifier.weight(1.0f),
                    content =
                        AmountChoiceLabel(
                            amount
                        )
                )
            }
        }
        // Any value other than "yin", including one matching neither button, shows the second
        // hint.
        Text(
            text =
                if (direction.value == "yin") {
                    "从 HDSky 扣除魔力，兑换后增加同额银元。"
                } else {
                    "扣除银元后向 HDSky 增加魔力，历史净兑换可能产生手续费。"
                },
            color = HDSkyMuted,
            fontSize = 12.sp
        )
        val account: Account? = state.account
        // Enabled only when an account exists with a positive hdskyUid and nothing is busy: a null
        // account counts as uid 0 and stays disabled, while uid 42 with busy false enables it.
        TvButton(
            onClick = ExchangeConfirmClick(exchangeConfirm),
            modifier = Modifier.fillMaxWidth(),
            enabled = (account?.hdskyUid ?: 0L) > 0L && !state.busy,
            colors =
                ButtonDefaults.buttonColors(
                    containerColor = HDSkyCyan
                ),
            content = ExchangeConfirmLabel
        )
    }
}
