/*
 * Builds the horse stable page in Compose from a single PortalUiState, and every button reports
 * back through callbacks instead of changing data itself. HorseScreen owns the three text inputs
 * as saveable state and passes their values and setters down to the panels, so typed text survives
 * recomposition and configuration changes. Each panel reads one HorseSnapshot and decides its
 * labels, enabled flags and which action key to send. state.busy disables every button while it is
 * true. The stat bars, feed buttons and race rows are small private helpers used only by these
 * panels.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.HorseFeed
import de.brasatra.hdsky.model.HorseProfile
import de.brasatra.hdsky.model.HorseSnapshot
import de.brasatra.hdsky.model.PortalUiState
import de.brasatra.hdsky.ui.HDSkyGold
import de.brasatra.hdsky.ui.HDSkyMint
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.SectionCard
import de.brasatra.hdsky.ui.SectionTitle
import de.brasatra.hdsky.ui.formatNumber
import de.brasatra.hdsky.ui.tv.TvButton
import de.brasatra.hdsky.ui.tv.TvOutlinedButton
import de.brasatra.hdsky.ui.tv.TvOutlinedTextField

/**
 * Horse stable screen. It picks the adoption form or the profile from the snapshot, then lists the
 * race, care and rename panels. Actions go out as an action name plus a string argument, or a
 * race action plus an amount.
 */
@Composable
fun HorseScreen(
    modifier: Modifier = Modifier,
    state: PortalUiState,
    onAction: (String, String) -> Unit,
    onRaceAction: (String, Long) -> Unit,
    onRefresh: () -> Unit,
) {
    // When state.horse is null, only the refresh card is shown. The race, care, rename and recent
    // items and the message line all need a non-null snapshot.
    val horse = state.horse
    // name feeds only the adoption form. rename is kept separately, so typing a new name for an
    // adopted horse neither prefills nor clears the adoption field.
    var name by rememberSaveable { mutableStateOf("") }
    var rename by rememberSaveable { mutableStateOf("") }
    // Starting stake for creating a player race. It is kept as text because it is edited in a text
    // field, and it is parsed only when the start button is pressed in HorseRacePanel.
    var raceAmount by rememberSaveable { mutableStateOf("10000") }

    LazyColumn(
        modifier = modifier.fillMaxWidth(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The first item always exists and switches among three cards: a refresh prompt when there
        // is no snapshot, the adoption form when the horse carries the unadopted name, and
        // otherwise the profile card.
        item {
            when {
                horse == null -> {
                    SectionCard {
                        SectionTitle("我的马厩", "游戏卡")
                        Text("点击刷新读取马匹。", color = HDSkyMuted)
                        TvOutlinedButton(
                            onClick = onRefresh,
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !state.busy,
                        ) {
                            Text("刷新马厩")
                        }
                    }
                }
                // A horse whose name equals this exact string counts as not yet adopted: the card
                // asks for a name instead of showing the profile. The later check uses the same
                // literal, so both must change together.
                horse.horse.name == "尚未认养" -> {
                    SectionCard {
                        SectionTitle("我的马厩", "游戏卡")
                        Text("给你的马取个名字。", color = HDSkyMuted)
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Input is cut to its first 20 characters on every change, so a pasted
                            // 25-character name keeps only characters 1 to 20. The rename panel
                            // applies the same cap.
                            TvOutlinedTextField(
                                value = name,
                                onValueChange = { name = it.take(20) },
                                modifier = Modifier.weight(1f),
                                label = { Text("马匹名字") },
                                singleLine = true,
                            )
                            // Adopt stays disabled for a blank or whitespace-only name, but the
                            // name is sent as typed, including any leading or trailing spaces.
                            TvButton(
                                onClick = { onAction("adopt", name) },
                                enabled = !state.busy && name.isNotBlank(),
                                contentPadding = PaddingValues(horizontal = 18.dp, vertical = 14.dp),
                            ) {
                                Text("认养")
                            }
                        }
                    }
                }
                else -> {
                    HorseProfileCard(
                        horse = horse.horse,
                        balance = horse.balance,
                        busy = state.busy,
                        onRefresh = onRefresh,
                    )
                }
            }
        }
        // Race, care, rename and recent items are added only in the case where the profile card is
        // shown, that is, when a horse is loaded and adopted.
        if (horse != null && horse.horse.name != "尚未认养") {
            item {
                HorseRacePanel(
                    horse = horse,
                    raceAmount = raceAmount,
                    onRaceAmountChange = { raceAmount = it },
                    onRaceAction = onRaceAction,
                    busy = state.busy,
                )
            }
            item {
                HorseCarePanel(
                    horse = horse,
                    busy = state.busy,
                    onAction = onAction,
                )
            }
            item {
                // The rename field is not cleared after onAction fires, so the last entered name
                // stays in the field until it is edited.
                HorseRenamePanel(
                    value = rename,
                    onValueChange = { rename = it },
                    busy = state.busy,
                    onRename = { onAction("rename", rename) },
                )
            }
            // The recent-results card is skipped entirely for an empty list rather than shown with
            // no lines. Each entry becomes one line of small text.
            if (horse.recent.isNotEmpty()) {
                item {
                    SectionCard {
                        SectionTitle("赛事简报", "近期")
                        horse.recent.forEach { entry ->
                            Text(entry, color = HDSkyMuted, fontSize = 12.sp)
                        }
                    }
                }
            }
        }
        // The status line appears under both the adoption form and the profile, but not under the
        // no-snapshot card. A null message renders as empty text, so the item stays in place.
        if (horse != null) {
            item {
                Text(state.message.orEmpty(), color = HDSkyMuted, fontSize = 11.sp)
            }
        }
    }
}

/**
 * Shows today's feed and walk counts next to their maximums. The counts are only displayed: no
 * button here is disabled when a count reaches its maximum.
 */
@Composable
internal fun HorseCarePanel(
    horse: HorseSnapshot,
    busy: Boolean,
    onAction: (String, String) -> Unit,
) {
    SectionCard {
        SectionTitle("马匹饲养", "遛马与喂马")
        Text(
            "喂马 ${horse.feedCountToday}/${horse.feedMax} 次 · 遛马 ${horse.walkCountToday}/${horse.walkMax} 次",
            color = HDSkyMuted,
            fontSize = 12.sp,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Walk sends an empty argument. Walk and every feed button are disabled for a dead
            // horse, which leaves revive as the only usable action in this panel.
            TvOutlinedButton(
                onClick = { onAction("walk", "") },
                modifier = Modifier.weight(1f),
                enabled = !busy && !horse.horse.isDead,
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 7.dp),
            ) {
                Text("遛马")
            }
            // Revive exists only while isDead is true. For a living horse, the walk button takes
            // the full row width through its weight.
            if (horse.horse.isDead) {
                TvButton(
                    onClick = { onAction("revive", "") },
                    modifier = Modifier.weight(1f),
                    enabled = !busy,
                    colors = ButtonDefaults.buttonColors(containerColor = HDSkyGold),
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 7.dp),
                ) {
                    Text("复活 ${horse.horse.name}")
                }
            }
        }
        Text("选择草料", color = HDSkyText, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        // When the snapshot carries no feed list, defaultHorseFeeds is shown instead. Each feed
        // button sends the feed's key, not its label, as the argument.
        val feeds = horse.feeds.ifEmpty { defaultHorseFeeds }
        feeds.forEach { feed ->
            HorseFeedButton(
                feed = feed,
                enabled = !busy && !horse.horse.isDead,
                onClick = { onAction("feed", feed.key) },
            )
        }
    }
}

/**
 * Stateless: the caller owns the text and decides what onRename sends. This panel only caps the
 * length at 20 characters and blocks blank input.
 */
@Composable
internal fun HorseRenamePanel(
    value: String,
    onValueChange: (String) -> Unit,
    busy: Boolean,
    onRename: () -> Unit,
) {
    SectionCard {
        SectionTitle("马匹改名", "独立管理")
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TvOutlinedTextField(
                value = value,
                onValueChange = { onValueChange(it.take(20)) },
                modifier = Modifier.weight(1f),
                label = { Text("新名字") },
                singleLine = true,
            )
            TvOutlinedButton(
                onClick = onRename,
                enabled = !busy && value.isNotBlank(),
                contentPadding = PaddingValues(horizontal = 15.dp, vertical = 14.dp),
            ) {
                Text("修改")
            }
        }
    }
}

/**
 * The header combines name, level and state label. The record line shows wins over races and the
 * balance run through formatNumber; for example, 3 wins in 10 races reads as "3 胜 / 10 场".
 */
@Composable
internal fun HorseProfileCard(
    horse: HorseProfile,
    balance: Long,
    busy: Boolean,
    onRefresh: () -> Unit,
) {
    SectionCard {
        SectionTitle("${horse.name} · Lv.${horse.level}", "你的专属马厩", horse.stateLabel)
        Text(
            "${horse.wins} 胜 / ${horse.races} 场 · 余额 ${formatNumber(balance)} 银元",
            color = HDSkyMuted,
        )
        // StatBar clamps each stat to 0..100, so values outside that range still draw a valid bar.
        StatBar("体力", horse.stamina)
        StatBar("心情", horse.mood)
        StatBar("饱腹", horse.satiety)
        TvOutlinedButton(
            onClick = onRefresh,
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
        ) {
            Text("刷新马厩")
        }
    }
}

/**
 * Draws one full-width button per feed, with the label and the three gains on the left. The
 * weighted column pushes the price to the right edge.
 */
@Composable
private fun HorseFeedButton(
    feed: HorseFeed,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    TvOutlinedButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        contentPadding = PaddingValues(horizontal = 11.dp, vertical = 6.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(feed.label, color = HDSkyText, fontWeight = FontWeight.Bold)
                Text(
                    "体力 +${feed.staminaGain} · 心情 +${feed.moodGain} · 饱腹 +${feed.satietyGain}",
                    color = HDSkyMuted,
                    fontSize = 12.sp,
                )
            }
            Spacer(modifier = Modifier.width(8.dp))
            Text("${formatNumber(feed.amount)} 银元", color = HDSkyGold, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Clamps the value before both the text and the bar. For example, 73 gives "73/100" and progress
 * 0.73, 130 gives "100/100" and a full bar, and -5 gives "0/100" and an empty bar.
 */
@Composable
private fun StatBar(label: String, value: Int) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text(label, color = HDSkyMuted)
            Text("${value.coerceIn(0, 100)}/100", color = HDSkyText)
        }
        LinearProgressIndicator(
            progress = value.coerceIn(0, 100) / 100f,
            modifier = Modifier.fillMaxWidth(),
            color = HDSkyMint,
            trackColor = HDSkyMuted.copy(alpha = 0.22f),
        )
    }
}

/**
 * Shows two rows. The daily official race toggles between join and leave. The player race is
 * either joined at its set amount or started with the amount typed here.
 */
@Composable
internal fun HorseRacePanel(
    horse: HorseSnapshot,
    raceAmount: String,
    onRaceAmountChange: (String) -> Unit,
    onRaceAction: (String, Long) -> Unit,
    busy: Boolean,
) {
    SectionCard {
        SectionTitle("赛马", "官方赛 · Horse2 玩家养马赛")
        // Official join and leave always send an amount of 0L. The joined flag alone picks both
        // the label and which action key goes out.
        RaceCompactRow(
            title = "每日官方赛",
            subtitle = if (horse.officialRace.joined) "已报名今日官方赛" else "每日开放报名 · 按服务端规则发放奖励",
            actionLabel = if (horse.officialRace.joined) "退出" else "免费报名",
            enabled = !busy,
            highlighted = true,
            onClick = {
                onRaceAction(if (horse.officialRace.joined) "official_leave" else "official_join", 0L)
            },
        )
        // The subtitle shows round id, entrant count over maximum and the entry amount only while
        // a player race is active.
        RaceCompactRow(
            title = "Horse2 玩家养马赛",
            subtitle = if (horse.playerRace.active) {
                "#${horse.playerRace.roundId} · ${horse.playerRace.entrants}/${horse.playerRace.maxEntrants} 人 · 报名额 ${formatNumber(horse.playerRace.amount)}"
            } else {
                "网页、TG、APP 同步报名"
            },
            actionLabel = if (horse.playerRace.active) {
                // When the player has already joined an active race, the label changes and the
                // button is disabled, so a second join cannot be sent from this row.
                if (horse.playerRace.joined) "已报名" else "加入本局"
            } else {
                "创建比赛"
            },
            enabled = !busy && (!horse.playerRace.active || !horse.playerRace.joined),
            highlighted = false,
            onClick = {
                if (horse.playerRace.active) {
                    // Joining uses the race's own amount and ignores whatever is typed in the
                    // amount field.
                    onRaceAction("join", horse.playerRace.amount)
                } else {
                    // Empty input, or digits too long for a Long, parse to null and are sent as
                    // 0L. The default "10000" sends 10000.
                    onRaceAction("start", raceAmount.toLongOrNull() ?: 0L)
                }
            },
        )
        if (!horse.playerRace.active) {
            // The field is shown only while no player race is active, which is the only case where
            // raceAmount is used. Non-digit characters are dropped on every change, so typing
            // "1,500" stores "1500".
            TvOutlinedTextField(
                value = raceAmount,
                onValueChange = { onRaceAmountChange(it.filter { ch -> ch.isDigit() }) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("报名额") },
                suffix = { Text("银元") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )
        }
    }
}

/**
 * Shared layout for both race rows: a weighted text column whose subtitle is capped at two lines,
 * followed by one compact button at the end.
 */
@Composable
private fun RaceCompactRow(
    title: String,
    subtitle: String,
    actionLabel: String,
    enabled: Boolean,
    highlighted: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(title, color = HDSkyText, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text(subtitle, color = HDSkyMuted, fontSize = 11.sp, maxLines = 2)
        }
        TvOutlinedButton(
            onClick = onClick,
            enabled = enabled,
            colors = if (highlighted) {
                // highlighted only tints the button content gold. The other row keeps the default
                // outlined colors.
                ButtonDefaults.outlinedButtonColors(contentColor = HDSkyGold)
            } else {
                ButtonDefaults.outlinedButtonColors()
            },
            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp),
        ) {
            Text(actionLabel, fontSize = 12.sp)
        }
    }
}
