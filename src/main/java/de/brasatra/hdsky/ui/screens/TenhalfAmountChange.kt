/*
 * Builds the text handler for the Tenhalf join amount: it keeps only the digits in the field and
 * remembers the amount once they parse as a Long. Empty or overflowing input updates the field but
 * saves nothing.
 */
package de.brasatra.hdsky.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.model.GameKind

internal fun TenhalfAmountChange(
    tenhalfJoinAmountText: MutableState<String>,
    context: Context,
): (String) -> Unit = { next ->
            val digits = next.filter { it.isDigit() }
            tenhalfJoinAmountText.value = digits
            digits.toLongOrNull()?.let { amount ->
                rememberGameAmount(context, GameKind.TENHALF, amount)
            }
        }
