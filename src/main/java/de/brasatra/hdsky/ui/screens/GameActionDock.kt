/*
 * Draws the bottom panel of a card-game screen: a status row with the player's turn state and
 * either a countdown or the phase label, then one button per available action. A once-per-second
 * loop refreshes the clock while a deadline is set, and a second effect moves focus to the first
 * button whenever the round, the action keys or the enabled flag change. Games whose kind is
 * SHOWHAND lay the buttons out three per row, and all other kinds use one row. A button click
 * passes the action key to onAction.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.GameAction
import de.brasatra.hdsky.model.GameSnapshot
import de.brasatra.hdsky.ui.HDSkyBackground
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyDanger
import de.brasatra.hdsky.ui.HDSkyGold
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyMint
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanel
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.formatNumber
import de.brasatra.hdsky.ui.tv.TvButton
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

@Composable
fun GameActionDock(
    game: GameSnapshot,
    enabled: Boolean,
    onAction: (String) -> Unit,
) {
    // The current time is held in state so that each update recomposes the countdown text.
    var nowMs by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on the deadline, so the loop restarts for a new deadline. It stops once the deadline
    // is zero or less, and nowMs then keeps its last value.
    LaunchedEffect(game.deadlineAtMs) {
        while (isActive && game.deadlineAtMs > 0L) {
            nowMs = System.currentTimeMillis()
            delay(1_000L)
        }
    }
    // Rounds up to whole seconds: 1500 ms left gives (1500+999)/1000 = 2, 1 ms gives 1, and 0 ms
    // gives 0. Past deadlines such as -2000 ms give -1, which is clamped to 0.
    val remainSeconds = ((game.deadlineAtMs - nowMs + 999L) / 1_000L).coerceAtLeast(0L)
    // The join and status actions never get a button here.
    val actions = game.actionMeta.filterNot { it.key == "join" || it.key == "status" }
    val firstActionFocus = remember { FocusRequester() }
    // A string of the keys lets the focus effect rerun when the set or order of keys changes, not
    // every time a new list instance arrives.
    val actionSignature = actions.joinToString { it.key }
    // Focus is requested only while the dock is enabled and has buttons, because otherwise the
    // requester is not attached to anything.
    LaunchedEffect(game.roundId, actionSignature, enabled) {
        if (enabled && actions.isNotEmpty()) {
            // Wait one frame so the focus target is attached before requesting focus.
            withFrameNanos { }
            firstActionFocus.requestFocus()
        }
    }
    // The match ignores case, so any casing of SHOWHAND selects the grid layout.
    val showhand = game.kind.equals("SHOWHAND", ignoreCase = true)
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp),
        color = HDSkyBackground.copy(alpha = 0.97f),
        shadowElevation = 12.dp,
        border = BorderStroke(1.dp, HDSkyLine.copy(alpha = 0.80f)),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // selfIsTurn is checked before selfJoined, so a player whose turn it is always
                // sees the first text, shown in gold.
                Text(
                    text = when {
                        game.selfIsTurn -> "\u73b0\u5728\u8f6e\u5230\u4f60\u64cd\u4f5c"
                        game.selfJoined -> "\u7b49\u5f85\u724c\u684c\u64cd\u4f5c"
                        else -> "\u89c2\u6218\u4e2d"
                    },
                    color = if (game.selfIsTurn) HDSkyGold else HDSkyMuted,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                )
                // When a deadline is set, this shows the rounded-up seconds. Otherwise it shows
                // gamePhaseLabel for the current phase.
                Text(
                    text = if (game.deadlineAtMs > 0L) "${remainSeconds}\u79d2" else gamePhaseLabel(game.phase),
                    color = HDSkyMuted,
                    fontSize = 10.sp,
                )
            }
            // With no buttons to show, a fixed notice is centred in their place.
            if (actions.isEmpty()) {
                Text(
                    text = "\u724c\u684c\u72b6\u6001\u4f1a\u81ea\u52a8\u540c\u6b65",
                    modifier = Modifier.align(Alignment.CenterHorizontally).padding(vertical = 8.dp),
                    color = HDSkyMuted,
                    fontSize = 11.sp,
                )
            } else if (showhand) {
                // Seven actions, for example, become rows of 3, 3 and 1.
                actions.chunked(3).forEach { rowActions ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        rowActions.forEach { action ->
                            ActionButton(
                                action = action,
                                foldConfirm = game.foldConfirm,
                                enabled = enabled,
                                modifier = Modifier.weight(1f).then(
                                    if (action == actions.first()) Modifier.focusRequester(firstActionFocus) else Modifier,
                                ),
                                onAction = onAction,
                            )
                        }
                        // The spacer takes the weight of the missing buttons. A row with one
                        // button gets a spacer of weight 2, so that button stays about a third
                        // wide, like the buttons in full rows.
                        if (rowActions.size < 3) {
                            Spacer(Modifier.weight((3 - rowActions.size).toFloat()))
                        }
                    }
                }
            } else {
                // Here every action shares a single row with equal weight, so more actions make
                // each button narrower.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    actions.forEach { action ->
                        ActionButton(
                            action = action,
                            foldConfirm = game.foldConfirm,
                            enabled = enabled,
                            modifier = Modifier.weight(1f).then(
                                if (action == actions.first()) Modifier.focusRequester(firstActionFocus) else Modifier,
                            ),
                            onAction = onAction,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Turns one action into a TV button: it picks a fill colour from the action's destructive flag or
 * its key, builds the label, and reports the key on click.
 */
@Composable
private fun ActionButton(
    action: GameAction,
    foldConfirm: Boolean,
    enabled: Boolean,
    modifier: Modifier,
    onAction: (String) -> Unit,
) {
    // The destructive flag outranks every key rule. Keys that no rule lists fall back to the panel
    // colour.
    val container = when {
        action.destructive -> HDSkyDanger
        action.key == "peek" || action.key == "hit" || action.key == "view_hand" || action.key == "check" -> HDSkyCyan
        action.key == "call" || action.key == "stand" || action.key == "showhand" -> HDSkyGold
        action.key == "raise" || action.key == "open" || action.key == "showdown" || action.key == "bet" -> HDSkyMint
        else -> HDSkyPanel
    }
    val label = buildString {
        // When foldConfirm is set, the fold action swaps its own label for a fixed confirmation
        // text, so a second press is shown as confirming.
        append(if (action.key == "fold" && foldConfirm) "\u786e\u8ba4\u5f03\u724c" else action.label)
        // A zero or negative amount adds nothing to the label.
        if (action.amount > 0) {
            append(" ")
            append(formatNumber(action.amount))
        }
    }
    // The disabled fill keeps the action's colour at 32% alpha, so a disabled button still shows
    // its role.
    TvButton(
        onClick = { onAction(action.key) },
        modifier = modifier,
        enabled = enabled,
        colors = ButtonDefaults.buttonColors(
            containerColor = container,
            contentColor = HDSkyBackground,
            disabledContainerColor = container.copy(alpha = 0.32f),
        ),
        contentPadding = PaddingValues(horizontal = 5.dp, vertical = 8.dp),
    ) {
        // Destructive buttons use the text colour on the danger fill, and all others use the
        // background colour. The label is cut to one line.
        Text(
            text = label,
            color = if (action.destructive) HDSkyText else HDSkyBackground,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
    }
}
