/*
 * Renders one card per game kind with two forms: auto-signup, which takes a min/max amount range
 * and a round count, and auto-start, which takes one amount and a round count. Each form seeds
 * editable text state from the incoming settings and re-seeds it whenever its remember keys
 * change. On every recomposition it parses that text and checks it against minLimit..maxLimit and
 * 1..maxRounds, where maxRounds is raised to at least 1. A save button is enabled only when busy
 * is false and the switch is off or the input is valid. Saving only invokes the caller's callback,
 * so persisting the values is left to the caller; minLimit, maxLimit and busy are shared by both
 * forms.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.GameAutoSignupSettings
import de.brasatra.hdsky.model.GameAutoStartSettings
import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.ui.HDSkyBackground
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyGold
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.SectionCard
import de.brasatra.hdsky.ui.SectionTitle
import de.brasatra.hdsky.ui.tv.TvButton
import de.brasatra.hdsky.ui.tv.TvOutlinedTextField
import de.brasatra.hdsky.ui.tv.TvSwitch
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Auto-signup form followed by the auto-start section; onSave receives (enabled, minAmount,
 * maxAmount, rounds) and onSaveAutoStart receives (enabled, amount, rounds).
 */
@Composable
fun GameAutoSignupPanel(
    kind: GameKind,
    settings: GameAutoSignupSettings,
    minLimit: Long,
    maxLimit: Long,
    autoStart: GameAutoStartSettings,
    busy: Boolean,
    onSave: (Boolean, Long, Long, Int) -> Unit,
    onSaveAutoStart: (Boolean, Long, Int) -> Unit,
) {
    val context = LocalContext.current
    // Starting values come from rememberedGameAutoSignup and are recomputed only when the kind,
    // the saved amounts or round limit, or the limits change; settings.enabled is not a key here.
    val remembered = remember(
        kind,
        settings.minAmount,
        settings.maxAmount,
        settings.maxRounds,
        minLimit,
        maxLimit,
    ) {
        rememberedGameAutoSignup(context, kind, settings, minLimit, maxLimit)
    }
    // The switch state is local until saved, and it resets to the saved flag when the kind or
    // settings.enabled changes.
    var enabled by remember(kind, settings.enabled) { mutableStateOf(settings.enabled) }
    // Keying the text fields on settings.enabled and the remembered value discards typed text
    // whenever the saved state or the computed default changes.
    var minInput by remember(kind, settings.enabled, remembered.minAmount) {
        mutableStateOf(remembered.minAmount.toString())
    }
    var maxInput by remember(kind, settings.enabled, remembered.maxAmount) {
        mutableStateOf(remembered.maxAmount.toString())
    }
    var roundInput by remember(kind, settings.enabled, remembered.rounds) {
        mutableStateOf(remembered.rounds.toString())
    }
    // The min and max fields accept any characters, so non-numeric text or a value beyond the Long
    // range parses to null here and makes valid false.
    val parsedMin = minInput.toLongOrNull()
    val parsedMax = maxInput.toLongOrNull()
    val parsedRounds = roundInput.toIntOrNull()
    // Example: with limits 100..10000 and maxRounds 0, the input min 500, max 200, rounds 1 fails
    // only because min > max; the rounds range collapses to 1..1.
    val valid = parsedMin != null &&
        parsedMax != null &&
        parsedRounds != null &&
        parsedMin in minLimit..maxLimit &&
        parsedMax in minLimit..maxLimit &&
        parsedMin <= parsedMax &&
        parsedRounds in 1..settings.maxRounds.coerceAtLeast(1)

    SectionCard {
        SectionTitle(
            "自动报名",
            if (kind == GameKind.TENHALF) {
                "按牌局金额范围自动加入后续十点半"
            } else {
                "按底注范围自动加入后续${if (kind == GameKind.SHOWHAND) "梭哈" else "炸金花"}牌局"
            },
            if (enabled) "剩余 ${settings.remainingRounds} 局" else "未开启",
        )
        SurfaceRow(
            title = if (enabled) "自动报名已开启" else "自动报名已关闭",
            subtitle = "由服务端执行，退出牌局或关闭 APP 后仍保留设置",
            checked = enabled,
            onCheckedChange = { enabled = it },
        )
        // The inputs are shown only while the switch is on, but their state survives toggling
        // because it is remembered outside this branch.
        if (enabled) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    TvOutlinedTextField(
                        value = minInput,
                        onValueChange = { minInput = it },
                        modifier = Modifier.weight(1f),
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        label = { Text(if (kind == GameKind.TENHALF) "最低金额" else "最低底注") },
                        suffix = { Text("魔力") },
                    )
                    TvOutlinedTextField(
                        value = maxInput,
                        onValueChange = { maxInput = it },
                        modifier = Modifier.weight(1f),
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        label = { Text(if (kind == GameKind.TENHALF) "最高金额" else "最高底注") },
                        suffix = { Text("魔力") },
                    )
                }
                // Unlike the amount fields, this field strips non-digits on input, so it can hold
                // only digits or be empty, and empty text parses to null.
                TvOutlinedTextField(
                    value = roundInput,
                    onValueChange = { roundInput = it.filter(Char::isDigit) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    label = { Text("自动报名局数") },
                    suffix = { Text("局") },
                    supportingText = { Text("1-${settings.maxRounds.coerceAtLeast(1)}") },
                )
                // A single hint covers every failed check, including the round count, even though
                // its text names only the amount range and the ordering.
                if (!valid) {
                    Text(
                        "金额范围 $minLimit-$maxLimit，且最低金额不能高于最高金额。",
                        color = HDSkyGold,
                        fontSize = 11.sp,
                    )
                }
            }
        }
        // The last server error is shown whenever it is non-blank, whether or not the switch is
        // on.
        settings.lastError.takeIf { it.isNotBlank() }?.let { error ->
            Text(
                "上次报名提示：$error",
                color = HDSkyGold,
                fontSize = 11.sp,
            )
        }
        // When saving while switched off, invalid or empty fields fall back to the remembered
        // values, so the callback always receives non-null numbers.
        TvButton(
            onClick = {
                onSave(
                    enabled,
                    parsedMin ?: remembered.minAmount,
                    parsedMax ?: remembered.maxAmount,
                    parsedRounds ?: remembered.rounds,
                )
            },
            enabled = !busy && (!enabled || valid),
            colors = ButtonDefaults.buttonColors(containerColor = HDSkyCyan),
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(
                if (enabled) "保存并开启自动报名" else "保存并关闭自动报名",
                color = HDSkyBackground,
                fontWeight = FontWeight.Bold,
            )
        }

        AutoStartSection(
            kind = kind,
            settings = autoStart,
            minLimit = minLimit,
            maxLimit = maxLimit,
            busy = busy,
            onSave = onSaveAutoStart,
        )
    }
}

/**
 * Same pattern as the signup form for a single amount; its remember keys omit minLimit and
 * maxLimit, so a change in limits alone does not re-seed the typed text.
 */
@Composable
private fun AutoStartSection(
    kind: GameKind,
    settings: GameAutoStartSettings,
    minLimit: Long,
    maxLimit: Long,
    busy: Boolean,
    onSave: (Boolean, Long, Int) -> Unit,
) {
    // Local switch state, reset when the kind or the saved flag changes.
    var enabled by remember(kind, settings.enabled) { mutableStateOf(settings.enabled) }
    // coerceIn requires minLimit <= maxLimit and throws otherwise; with limits 100..10000, a saved
    // amount of 50 becomes 100.
    val defaultAmount = settings.amount.coerceIn(minLimit, maxLimit)
    // Both inputs are keyed on settings.amount rather than remainingRounds, so a change in
    // remaining rounds alone does not refresh the rounds field.
    var amountInput by remember(kind, settings.enabled, settings.amount) {
        mutableStateOf(defaultAmount.toString())
    }
    // The seed is the remaining round count raised to at least 1, e.g. 0 remaining shows "1".
    var roundsInput by remember(kind, settings.enabled, settings.amount) {
        mutableStateOf(settings.remainingRounds.coerceAtLeast(1).toString())
    }
    // Both fields filter out non-digits, so null here means the field is empty or the number
    // overflows Long/Int.
    val parsedAmount = amountInput.toLongOrNull()
    val parsedRounds = roundsInput.toIntOrNull()
    val valid = parsedAmount != null &&
        parsedRounds != null &&
        parsedAmount in minLimit..maxLimit &&
        parsedRounds in 1..settings.maxRounds.coerceAtLeast(1)

    Text(
        "自动开局",
        color = HDSkyText,
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(top = 10.dp),
    )
    // A positive runningRoundId means an automatic round is active, and the subtitle then shows
    // its id and the remaining count instead of the generic text.
    SurfaceRow(
        title = if (enabled) "自动开局已开启" else "自动开局已关闭",
        subtitle = if (settings.runningRoundId > 0) {
            "当前自动牌局 #${settings.runningRoundId} · 剩余 ${settings.remainingRounds} 局"
        } else {
            "当前牌局结束后，服务端自动创建下一局"
        },
        checked = enabled,
        onCheckedChange = { enabled = it },
    )
    if (enabled) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // amountLabel picks the label by kind, so this field matches the wording used for the
            // signup amounts.
            TvOutlinedTextField(
                value = amountInput,
                onValueChange = { amountInput = it.filter(Char::isDigit) },
                modifier = Modifier.weight(1f),
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                label = { Text(amountLabel(kind)) },
                suffix = { Text("魔力") },
            )
            TvOutlinedTextField(
                value = roundsInput,
                onValueChange = { roundsInput = it.filter(Char::isDigit) },
                modifier = Modifier.weight(1f),
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                label = { Text("局数") },
                suffix = { Text("局") },
            )
        }
        // The hint lists both the amount and round ranges, since either check can fail.
        if (!valid) {
            Text(
                "金额范围 $minLimit-$maxLimit，局数为 1-${settings.maxRounds.coerceAtLeast(1)}。",
                color = HDSkyGold,
                fontSize = 11.sp,
            )
        }
    }
    // Shown regardless of the switch, mirroring the signup section's error line.
    settings.lastError.takeIf { it.isNotBlank() }?.let { error ->
        Text(
            "上次开局提示：$error",
            color = HDSkyGold,
            fontSize = 11.sp,
        )
    }
    // Fallbacks apply only when the switch is off, because the button is disabled while it is on
    // and the input is invalid; rounds then default to 1.
    TvButton(
        onClick = {
            onSave(enabled, parsedAmount ?: defaultAmount, parsedRounds ?: 1)
        },
        enabled = !busy && (!enabled || valid),
        colors = ButtonDefaults.buttonColors(containerColor = HDSkyGold),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(
            if (enabled) "保存并开启自动开局" else "保存并关闭自动开局",
            color = HDSkyBackground,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Title and subtitle on the left, switch on the right; the switch reports changes through
 * onCheckedChange and holds no state of its own.
 */
@Composable
private fun SurfaceRow(
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the text take all width left over after the switch, so long subtitles
        // wrap instead of pushing the switch off the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                title,
                color = HDSkyText,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(subtitle, color = HDSkyMuted, fontSize = 11.sp)
        }
        TvSwitch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/**
 * TENHALF is labelled by table amount, and every other kind by base stake.
 */
internal fun amountLabel(kind: GameKind): String {
    return if (kind == GameKind.TENHALF) "牌局金额" else "底注"
}
