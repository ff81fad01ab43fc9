package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// The exchange card's handlers and labels (ExchangeItemContent). Each handler writes the state
// holder it is given, as the wallet screen's own card does: "yin" is magic to silver, "mo" the
// reverse, the amount keeps only digits, and confirming opens the confirmation dialog.

internal class DirectionYinClick(private val direction: MutableState<String>) : () -> Unit {
    override fun invoke() {
        direction.value = "yin"
    }
}

internal class DirectionMoClick(private val direction: MutableState<String>) : () -> Unit {
    override fun invoke() {
        direction.value = "mo"
    }
}

internal class ExchangeAmountChange(private val exchangeAmount: MutableState<String>) : (String) -> Unit {
    override fun invoke(input: String) {
        exchangeAmount.value = input.filter(Char::isDigit)
    }
}

internal class AmountChoiceClick(
    private val amount: String,
    private val exchangeAmount: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        exchangeAmount.value = amount
    }
}

internal class ExchangeConfirmClick(private val exchangeConfirm: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        exchangeConfirm.value = true
    }
}

internal fun AmountChoiceLabel(amount: String): @Composable RowScope.() -> Unit = { Text(amount) }

internal val ExchangeFieldPlaceholder: @Composable () -> Unit = { Text("兑换数目") }

// The unit of the typed amount: magic when it goes to silver, silver otherwise.
internal fun ExchangeDirectionLabel(direction: MutableState<String>): @Composable () -> Unit = {
    Text(if (direction.value == "yin") "魔力" else "银元")
}

internal val ExchangeConfirmLabel: @Composable RowScope.() -> Unit = { Text("提交") }
