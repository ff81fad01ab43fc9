/*
 * Draws a card-game table: a felt surface whose gradient and watermark depend on the game kind,
 * with player seats laid over it at fractional positions inside a BoxWithConstraints.
 * GameFeltTable splits the snapshot's players into seated players and a separate list shown below
 * the felt. For tenhalf it builds a dealer seat from the snapshot's dealer fields; for other kinds
 * it rotates the local player to the front. Each seat goes through PositionedSeat, which turns the
 * fractions into offsets with clampedSeatLeft and operationBadgeMaxWidth and pulses when a new
 * animation token arrives. TableSeat then draws the cards, hand badge, avatar, name, bet and
 * status, with seat coordinates coming from tableSeatPositions or tenhalfDealerPosition.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import coil.compose.AsyncImage
import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.model.GamePlayer
import de.brasatra.hdsky.model.GameSnapshot
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyGold
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.formatNumber

@Composable
fun GameFeltTable(
    game: GameSnapshot,
    kind: GameKind,
    localAvatarPath: String?,
    animationToken: Long = 0L,
    availableHeight: Dp? = null,
) {
    val isZhajinhuaTable = kind == GameKind.ZHAJINHUA
    val isShowhandTable = kind == GameKind.SHOWHAND
    val isTenhalfTable = kind == GameKind.TENHALF
    // Any kind other than these three falls back to the pill-shaped default table and its SKYBET
    // watermark.
    val isSpecialTable = isZhajinhuaTable || isShowhandTable || isTenhalfTable
    // For zhajinhua and showhand, players matching isZhajinhuaChildPlayer leave the felt and go to
    // the side table at the bottom; tablePlayers below is the exact complement, so every player
    // appears once.
    val childPlayers = if (isZhajinhuaTable || isShowhandTable) {
        game.players.filter(::isZhajinhuaChildPlayer)
    } else {
        emptyList()
    }
    val tablePlayers = if (isZhajinhuaTable || isShowhandTable) {
        game.players.filterNot(::isZhajinhuaChildPlayer)
    } else {
        game.players
    }
    val desiredTableHeight = when {
        isTenhalfTable -> 520.dp
        isShowhandTable -> 470.dp
        // Tenhalf and showhand are matched first, so this branch is reached only by zhajinhua.
        isSpecialTable -> 430.dp
        else -> 390.dp
    }
    // Worked case: availableHeight 500dp with 7 child players gives (7+4)/5 = 2 rows, reserve
    // 28*2+35 = 91dp, playable 409dp, capped at zhajinhua's 430dp, so the table is 409dp. With no
    // availableHeight the desired height is used unchanged.
    val tableHeight = availableHeight?.let { height ->
        // Leave room below the felt for the side table of players who are out.
        val childReserve = if (childPlayers.isEmpty()) 0.dp else (28.dp * ((childPlayers.size + 4) / 5) + 35.dp)
        // The 230dp floor wins on very short screens, even if the felt plus the child area then
        // exceeds availableHeight.
        val playableHeight = (height - childReserve).coerceAtLeast(230.dp)
        playableHeight.coerceAtMost(desiredTableHeight)
    } ?: desiredTableHeight
    // RoundedCornerShape(50) is a percentage, so the default table is a stadium; the three special
    // kinds get a 30dp-corner rectangle.
    val tableShape = if (isSpecialTable) RoundedCornerShape(30.dp) else RoundedCornerShape(50)
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
    // maxWidth and maxHeight of this box are the container size that every seat offset is computed
    // against.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .height(tableHeight),
    ) {
        // The felt takes 66% of the table height, at least 170dp, and is centred, so seats at the
        // top and bottom fractions hang over its edges. For example, 430dp gives a felt of about
        // 284dp.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .height((tableHeight * 0.66f).coerceAtLeast(170.dp))
                .align(Alignment.Center),
            shape = tableShape,
            color = Color(0xFF082B39),
            shadowElevation = 10.dp,
            border = BorderStroke(2.dp, HDSkyGold.copy(alpha = 0.7f)),
        ) {
            Box(
                modifier = Modifier.fillMaxSize(),
            ) {
                // The gradient box is clipped to the same shape as the Surface so its corners
                // follow the rounded outline.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(tableShape)
                        .background(
                            Brush.radialGradient(
                                colors = if (isZhajinhuaTable) {
                                    listOf(Color(0xFF46724F), Color(0xFF173B25), Color(0xFF071B12))
                                } else if (isShowhandTable) {
                                    listOf(Color(0xFF274B86), Color(0xFF10254C), Color(0xFF07172F))
                                } else if (isTenhalfTable) {
                                    listOf(Color(0xFF5B286B), Color(0xFF29143F), Color(0xFF130923))
                                } else {
                                    listOf(Color(0xFF1D5936), Color(0xFF123721), Color(0xFF0A2414))
                                },
                            ),
                        ),
                )
                // A faint watermark in the middle of the felt names the game; the default table
                // uses a fainter alpha of 0.12.
                if (isZhajinhuaTable) {
                    Text(
                        text = "扎\n金\n花",
                        modifier = Modifier
                            .align(Alignment.Center)
                            .alpha(0.18f),
                        color = Color.White,
                        fontSize = 26.sp,
                        lineHeight = 27.sp,
                        fontWeight = FontWeight.ExtraBold,
                        textAlign = TextAlign.Center,
                    )
                } else if (isShowhandTable) {
                    Text(
                        text = "梭\n哈",
                        modifier = Modifier
                            .align(Alignment.Center)
                            .alpha(0.18f),
                        color = Color.White,
                        fontSize = 31.sp,
                        lineHeight = 31.sp,
                        fontWeight = FontWeight.ExtraBold,
                        textAlign = TextAlign.Center,
                    )
                } else if (isTenhalfTable) {
                    Text(
                        text = "十\n点\n半",
                        modifier = Modifier
                            .align(Alignment.Center)
                            .alpha(0.18f),
                        color = Color.White,
                        fontSize = 27.sp,
                        lineHeight = 27.sp,
                        fontWeight = FontWeight.ExtraBold,
                        textAlign = TextAlign.Center,
                    )
                } else {
                    Text(
                        text = "SKYBET",
                        modifier = Modifier
                            .align(Alignment.Center)
                            .alpha(0.12f),
                        color = Color.White,
                        fontSize = 34.sp,
                        fontWeight = FontWeight.Black,
                    )
                }
            }
        }

        // Dense layouts begin at 6 seated players for tenhalf and at 7 for zhajinhua and showhand.
        val dense = (isTenhalfTable && tablePlayers.size >= 6) || ((isZhajinhuaTable || isShowhandTable) && tablePlayers.size >= 7)
        // Cases are checked in order: tenhalf with 10+ players gets 72dp, tenhalf with 6–9 gets
        // 88dp, zhajinhua or showhand with 7+ gets 84dp. The "> 6" branch is reached only by the
        // default kind, and everything else gets 116dp. Every width here except 116dp is below
        // 100dp, which makes TableSeat compact.
        val seatWidth = when {
            isTenhalfTable && tablePlayers.size >= 10 -> 72.dp
            isTenhalfTable && dense -> 88.dp
            dense -> 84.dp
            tablePlayers.size > 6 -> 88.dp
            else -> 116.dp
        }
        // associate keeps the last event for an actor, so each tenhalf seat shows that player's
        // latest labelled event; events with a blank actor or label are dropped.
        val eventLabelsByPlayer = if (kind == GameKind.TENHALF) {
            game.events
                .filter { it.actorName.isNotBlank() && it.label.isNotBlank() }
                .associate { it.actorName to it.label }
        } else {
            emptyMap()
        }
        if (kind == GameKind.TENHALF) {
            // Inside this tenhalf-only branch isTenhalfTable is true, so the dense rules apply.
            // For example, 8 players put the dealer at (0.38, 0.18), into the gap left in the
            // 8-seat top row, and 5 players put it at (0.5, 0.14).
            val dealerTopPosition = tenhalfDealerPosition(dense = isTenhalfTable, playerCount = game.players.size)
            val dealerSeatWidth = when {
                game.players.size >= 10 -> 72.dp
                game.players.size >= 8 -> 88.dp
                else -> 100.dp
            }
            // The dealer's cards are revealed when the local player is the dealer or when the
            // snapshot carries dealer cards; otherwise only cardCount is passed and the hand is
            // marked hidden.
            val dealerIsSelf = game.selfIsDealer || game.dealerCards.isNotEmpty()
            // The dealer is not in game.players, so a GamePlayer is synthesized. It is flagged
            // current whenever the phase text mentions the dealer in either language.
            val dealerPlayer = GamePlayer(
                name = game.dealer.ifBlank { "庄家" },
                avatarUrl = game.dealerAvatarUrl,
                source = game.dealerSource,
                total = game.dealerTotal,
                status = if (game.dealerTotal.isNotBlank()) "${game.dealerTotal} 点" else "底牌保密",
                isSelf = game.selfIsDealer,
                isCurrent = game.phase.contains("dealer", ignoreCase = true) ||
                    game.phase.contains("庄家"),
                cards = if (dealerIsSelf) game.dealerCards else emptyList(),
                cardCount = game.dealerCardCount,
                handHidden = !dealerIsSelf,
            )
            // Only a seat belonging to the local player receives the animation token; others get
            // 0, which PositionedSeat treats as no pulse.
            PositionedSeat(
                player = dealerPlayer,
                kind = kind,
                localAvatarPath = localAvatarPath,
                width = dealerSeatWidth,
                centerX = dealerTopPosition.first,
                centerY = dealerTopPosition.second,
                containerWidth = maxWidth,
                containerHeight = maxHeight,
                dealer = true,
                animationToken = if (dealerPlayer.isSelf) animationToken else 0L,
                handLabel = seatHandLabel(dealerPlayer, kind, game),
                operationLabel = eventLabelsByPlayer[dealerPlayer.name].orEmpty(),
            )
        }
        // Outside tenhalf the local player is rotated to index 0, which maps to the first slot of
        // each layout. On the ellipse that slot is angle 90°, at (0.5, 0.86), the bottom centre.
        val seatPlayers = (if (kind == GameKind.TENHALF) tablePlayers else tablePlayers.rotateSelfFirst()).map { player ->
            if (player.isSelf) {
                // Showhand keeps the player's own cards. Other kinds prefer the snapshot's private
                // cards and fall back to the player's, and the card count takes the larger of the
                // two counts.
                val selfCards = if (kind == GameKind.SHOWHAND) player.cards else game.cards.ifEmpty { player.cards }
                val selfCount = if (kind == GameKind.SHOWHAND) {
                    player.cardCount
                } else {
                    maxOf(player.cardCount, game.selfCardCount)
                }
                // In tenhalf the local player also counts as current during a player phase while
                // still able to act (not stopped, bust or folded). Outside showhand the hand is
                // hidden exactly when the snapshot has no private cards.
                player.copy(
                    isCurrent = player.isCurrent || (
                        kind == GameKind.TENHALF &&
                            game.phase.contains("player", ignoreCase = true) &&
                            !player.stopped &&
                            !player.bust &&
                            !player.folded
                    ),
                    cards = selfCards,
                    cardCount = selfCount,
                    handHidden = if (kind == GameKind.SHOWHAND) player.handHidden else game.cards.isEmpty(),
                )
            } else {
                player
            }
        }
        // For a count of 0 the list is empty, but forEach then does nothing, so no index is taken
        // from it.
        val positions = tableSeatPositions(kind = kind, count = seatPlayers.size)
        seatPlayers.forEachIndexed { index, player ->
            val position = positions[index.coerceAtMost(positions.lastIndex)]
            PositionedSeat(
                player = player,
                kind = kind,
                localAvatarPath = localAvatarPath,
                width = seatWidth,
                centerX = position.first,
                centerY = position.second,
                containerWidth = maxWidth,
                containerHeight = maxHeight,
                dealer = false,
                animationToken = if (player.isSelf) animationToken else 0L,
                handLabel = seatHandLabel(player, kind, game),
                operationLabel = when {
                    // Zhajinhua and showhand derive the badge from each player's status text;
                    // tenhalf uses the latest event label, and the default kind finds none.
                    kind == GameKind.ZHAJINHUA -> zhajinhuaOperationLabel(player)
                    isShowhandTable -> showhandOperationLabel(player)
                    else -> eventLabelsByPlayer[player.name].orEmpty()
                },
            )
        }
    }
        // Players split off at the top of this method are drawn below the felt, in the space
        // childReserve kept free.
        if ((isZhajinhuaTable || isShowhandTable) && childPlayers.isNotEmpty()) {
            ZhajinhuaChildTable(
                players = childPlayers,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 2.dp),
            )
        }
    }
}

@Composable
private fun PositionedSeat(
    player: GamePlayer,
    kind: GameKind?,
    localAvatarPath: String?,
    width: Dp,
    centerX: Float,
    centerY: Float,
    containerWidth: Dp,
    containerHeight: Dp,
    dealer: Boolean,
    animationToken: Long,
    handLabel: String,
    operationLabel: String,
) {
    // The scale is remembered per seat and applied only in graphicsLayer, so the pulse never
    // changes layout or moves neighbouring seats.
    val seatScale = remember { Animatable(1f) }
    // Pulse the seat briefly whenever a new animation token arrives.
    LaunchedEffect(animationToken) {
        // A token of 0 never pulses. Each new positive token restarts this effect, cancelling a
        // running animation, and snaps the seat to 90% before easing back to full size over 320ms.
        if (animationToken > 0L) {
            seatScale.snapTo(0.9f)
            seatScale.animateTo(1f, animationSpec = tween(durationMillis = 320))
        }
    }
    val left = clampedSeatLeft(containerWidth = containerWidth, seatWidth = width, centerFraction = centerX)
    // Seat centres are snapped into fixed bands: y below 0.3 becomes 0.17 and y above 0.7 becomes
    // 0.83, so 0.18 becomes 0.17, 0.82 becomes 0.83 and 0.61 is kept.
    val tableCenterY = when {
        centerY < 0.3f -> 0.17f
        centerY > 0.7f -> 0.83f
        else -> centerY
    }
    // Zhajinhua badges may grow to the seat's full width; other kinds are capped more tightly.
    val constrainedOperationWidth = operationBadgeMaxWidth(
        containerWidth = containerWidth,
        seatWidth = width,
        seatLeft = left,
        expandToSeat = kind == GameKind.ZHAJINHUA,
    )
    // Seats narrower than 100dp (72, 84 and 88dp) use the compact text layout; the 100dp dealer
    // and the 116dp seat do not.
    TableSeat(
        player = player,
        kind = kind,
        localAvatarPath = localAvatarPath,
        dealer = dealer,
        compact = width < 100.dp,
        animate = animationToken > 0L,
        handLabel = handLabel,
        operationLabel = operationLabel,
        operationBadgeWidth = constrainedOperationWidth,
        modifier = Modifier
            .offset(
                x = left,
                y = containerHeight * tableCenterY - (if (kind == GameKind.TENHALF) 65.dp else 63.dp),
            )
            .width(width)
            .graphicsLayer {
                scaleX = seatScale.value
                scaleY = seatScale.value
            },
    )
}

/**
 * Worked case: container 360dp, seat 116dp. A centre of 0.05 gives 18 − 58 = −40, clamped up to 4;
 * a centre of 0.95 gives 284, clamped down to 360 − 116 − 4 = 240.
 */
internal fun clampedSeatLeft(
    containerWidth: Dp,
    seatWidth: Dp,
    centerFraction: Float,
    margin: Dp = 4.dp,
): Dp {
    val minLeft = margin
    // maxLeft is raised to at least minLeft because coerceIn throws when its minimum exceeds its
    // maximum, which would happen with a seat wider than the container.
    val maxLeft = (containerWidth - seatWidth - margin).coerceAtLeast(minLeft)
    return (containerWidth * centerFraction - seatWidth / 2f).coerceIn(minLeft, maxLeft)
}

@Composable
private fun TableSeat(
    player: GamePlayer,
    kind: GameKind?,
    localAvatarPath: String?,
    dealer: Boolean,
    compact: Boolean,
    animate: Boolean,
    handLabel: String,
    operationLabel: String,
    operationBadgeWidth: Dp,
    modifier: Modifier,
) {
    // A player counts as eliminated when not alive, folded or bust; such seats are greyed and
    // drawn at 52% alpha.
    val eliminated = !(player.alive && !player.folded && !player.bust)
    // Priority runs eliminated, then current, then dealer, then normal, so an eliminated dealer is
    // grey, not brown.
    val color = when {
        eliminated -> Color(0xFF28343A)
        player.isCurrent -> Color(0xFF4A3A21)
        dealer -> Color(0xFF49371E)
        else -> Color(0xFF0D3445)
    }
    val borderColor = if (eliminated) {
        Color(0xFF5C686D)
    } else if (player.isCurrent || dealer) {
        HDSkyGold
    } else if (player.isSelf) {
        HDSkyCyan
    } else {
        HDSkyCyan.copy(alpha = 0.65f)
    }
    // Folded and bust override everything. Zhajinhua otherwise shows no status line, because its
    // actions appear in the operation badge.
    val stateText = when {
        player.folded -> if (kind == GameKind.TENHALF) "已认输" else "已弃牌"
        player.bust -> "爆牌"
        kind == GameKind.ZHAJINHUA -> ""
        else -> player.status.ifBlank { "等待操作" }
    }
    val pointsText = if (kind == GameKind.TENHALF && player.total.isNotBlank()) "${player.total} 点" else ""
    // When the status already equals the points text, it is shown once instead of as "x 点 · x 点".
    val merged = if (pointsText.isNotBlank()) {
        if (stateText == pointsText) pointsText else "$pointsText · $stateText"
    } else {
        stateText
    }
    val betLabel = if (kind == GameKind.SHOWHAND) "投入" else "筹码"
    val compactBottom = if (compact && !dealer) {
        "$betLabel ${formatNumber(player.bet)} · $stateText"
    } else {
        merged
    }
    // Zhajinhua puts the seen/unseen emoji before the name and showhand puts it after; dealers
    // keep the plain name.
    val name = when {
        kind == GameKind.ZHAJINHUA && !dealer -> zhajinhuaPlayerLabel(player)
        kind == GameKind.SHOWHAND && !dealer -> "${player.name} ${if (player.seen) "👀" else "🙈"}"
        else -> player.name
    }
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The card row is bottom-aligned in a fixed-height box, so the panel below stays at
            // the same offset whatever the cards are.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(if (kind == GameKind.TENHALF) 38.dp else 36.dp),
                contentAlignment = Alignment.BottomCenter,
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The last argument is false only for a dealer with no cards and a card count
                    // of 0.
                    PlayingCardHand(
                        player.cards,
                        player.cardCount,
                        PlayingCardSize.MINI,
                        animate,
                        if (kind != GameKind.TENHALF && kind != GameKind.SHOWHAND) 3 else 5,
                        kind == GameKind.SHOWHAND && player.cards.size > 1,
                        !dealer || player.cards.isNotEmpty() || player.cardCount > 0,
                    )
                    // Hand badges are suppressed in tenhalf.
                    if (handLabel.isNotBlank() && kind != GameKind.TENHALF) {
                        HandTypeBadge(text = handLabel)
                    }
                }
            }
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Surface(
                    modifier = Modifier
                        .fillMaxSize()
                        .alpha(if (eliminated) 0.52f else 1f),
                    shape = RoundedCornerShape(14.dp),
                    color = color,
                    shadowElevation = if (player.isCurrent) 8.dp else 3.dp,
                    border = BorderStroke(1.dp, borderColor),
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = 6.dp, vertical = 5.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A blank avatar URL falls back to the local avatar path, but only on the
                        // local player's seat.
                        TableAvatar(
                            label = player.name,
                            imagePath = player.avatarUrl.ifBlank {
                                if (player.isSelf) localAvatarPath.orEmpty() else ""
                            },
                            dealer = dealer,
                            size = if (compact) 20.dp else 28.dp,
                        )
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(2.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // Non-dealer zhajinhua seats delegate the name line to SeatPlayerName.
                            if (kind == GameKind.ZHAJINHUA && !dealer) {
                                SeatPlayerName(
                                    player = player,
                                    crowded = compact,
                                )
                            } else {
                                Text(
                                    text = if (dealer) "庄 · $name" else name,
                                    color = HDSkyText,
                                    fontSize = when {
                                        kind == GameKind.ZHAJINHUA && compact -> 9.sp
                                        kind == GameKind.ZHAJINHUA -> 12.sp
                                        compact -> 8.sp
                                        else -> 10.sp
                                    },
                                    fontWeight = if (kind == GameKind.ZHAJINHUA) FontWeight.ExtraBold else FontWeight.Bold,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                )
                            }
                            // Compact non-dealer seats show three short lines: bet, then points
                            // (tenhalf) or state, with any blank second line dropped.
                            if (compact && !dealer) {
                                Text(
                                    text = "$betLabel ${formatNumber(player.bet)}",
                                    color = if (kind == GameKind.ZHAJINHUA) HDSkyGold else HDSkyMuted,
                                    fontSize = if (kind == GameKind.ZHAJINHUA) 8.sp else 7.sp,
                                    fontWeight = if (kind == GameKind.ZHAJINHUA) FontWeight.ExtraBold else FontWeight.Normal,
                                    overflow = TextOverflow.Clip,
                                    maxLines = 1,
                                )
                                val secondaryText = when {
                                    kind == GameKind.TENHALF && pointsText.isNotBlank() -> pointsText
                                    else -> stateText
                                }.takeIf { it.isNotBlank() }
                                if (secondaryText != null) {
                                    Text(
                                        text = secondaryText,
                                        color = if (player.isCurrent) HDSkyGold else HDSkyMuted,
                                        fontSize = 7.sp,
                                        overflow = TextOverflow.Clip,
                                        maxLines = 1,
                                    )
                                }
                            } else {
                                if (compactBottom.isNotBlank()) {
                                    Text(
                                        text = compactBottom,
                                        color = if (player.isCurrent) HDSkyGold else HDSkyMuted,
                                        fontSize = if (compact) 7.sp else 9.sp,
                                        overflow = TextOverflow.Ellipsis,
                                        maxLines = 1,
                                    )
                                }
                                if (!compact && !dealer) {
                                    // Full-size seats show the bet below the status; dealers have
                                    // no bet line.
                                    Text(
                                        text = "$betLabel ${formatNumber(player.bet)}",
                                        color = if (kind == GameKind.ZHAJINHUA) HDSkyGold else HDSkyMuted,
                                        fontSize = if (kind == GameKind.ZHAJINHUA) 9.sp else 8.sp,
                                        fontWeight = if (kind == GameKind.ZHAJINHUA) FontWeight.ExtraBold else FontWeight.Normal,
                                        maxLines = 1,
                                    )
                                }
                            }
                        }
                    }
                }
            }
            // An empty operation label shows no badge.
            if (operationLabel.isNotBlank()) {
                OperationBadge(operationLabel, operationBadgeWidth, kind == GameKind.ZHAJINHUA)
            }
        }
    }
}

@Composable
private fun HandTypeBadge(text: String) {
    // Text containing the bust word is drawn in red; every other hand label uses gold.
    val accent = if (text.contains("爆牌")) Color(0xFFFF8D93) else HDSkyGold
    Surface(
        shape = RoundedCornerShape(999.dp),
        color = Color(0xED091A29),
        border = BorderStroke(1.dp, accent.copy(alpha = 0.58f)),
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 3.dp),
            color = accent,
            fontSize = 8.sp,
            fontWeight = FontWeight.ExtraBold,
            maxLines = 1,
        )
    }
}

internal fun zhajinhuaPlayerLabel(player: GamePlayer): String =
    "${if (player.seen) "👀" else "🙈"} ${player.name}"

/**
 * Waiting or seen states give no badge, and "报名" becomes "已报名". Otherwise the status must look
 * like "+<digits with commas> <verb>"; for example "+1,200 raise" yields "raise +" followed by
 * formatNumber(1200). Anything that doesn't match, or an amount too large for a Long, gives an
 * empty label.
 */
internal fun zhajinhuaOperationLabel(player: GamePlayer): String {
    val status = player.status.trim()
    if (status.isBlank() || status == "等待操作" || status == "未看牌" || status == "已看牌") return ""
    if (status == "报名") return "已报名"
    if (status == "弃牌" || status == "已报名" || status == "超时弃牌") return status
    val raise = Regex("""^\+([0-9][0-9,]*)\s+(.+)$""").find(status) ?: return ""
    val amount = raise.groupValues[1].replace(",", "").toLongOrNull() ?: return ""
    val verb = raise.groupValues[2].trim()
    if (verb.isBlank()) return ""
    return "$verb +${formatNumber(amount)}"
}

/**
 * Showhand statuses are parsed with exactly the zhajinhua rules.
 */
internal fun showhandOperationLabel(player: GamePlayer): String = zhajinhuaOperationLabel(player)

/**
 * The badge is centred on the seat, so its width is limited to twice the distance from the seat
 * centre to the nearer container edge, minus a 4dp inset. Worked case: container 360dp, 84dp seat
 * at left 4 gives centre 46, container limit 84, seat limit 80, so 80dp, or 84dp when expanding to
 * the seat.
 */
internal fun operationBadgeMaxWidth(
    containerWidth: Dp,
    seatWidth: Dp,
    seatLeft: Dp,
    expandToSeat: Boolean = false,
): Dp {
    val seatCenterX = seatLeft + seatWidth / 2f
    val safeInset = 4.dp
    val leftHalfWidth = seatCenterX - safeInset
    val rightHalfWidth = containerWidth - seatCenterX - safeInset
    val containerSafeWidth = 2f * minOf(leftHalfWidth, rightHalfWidth)
    if (expandToSeat) {
        return seatWidth.coerceAtMost(containerSafeWidth.coerceAtLeast(28.dp))
    }
    val seatSafeWidth = (seatWidth - safeInset).coerceAtLeast(28.dp)
    return minOf(80.dp, seatSafeWidth, containerSafeWidth.coerceAtLeast(28.dp))
}

/**
 * Zhajinhua reveals the hand status only on the local seat after the player has looked, and
 * showhand never shows a hand label.
 */
internal fun seatHandLabel(
    player: GamePlayer,
    kind: GameKind,
    game: GameSnapshot,
): String {
    if (kind == GameKind.ZHAJINHUA) {
        return if (player.isSelf && game.selfSeen) game.handStatus.ifBlank { "已看牌" } else ""
    }
    if (kind == GameKind.SHOWHAND) {
        return ""
    }
    // Otherwise a hidden hand shows "暗牌 ×n", counting the larger of cardCount and the known cards,
    // so a count is shown even when no card faces are known.
    val count = maxOf(player.cardCount, player.cards.size)
    if (player.handHidden && count > 0) {
        return "暗牌 ×$count"
    }
    val pointsText = if (player.total.isNotBlank()) "${player.total} 点" else ""
    // Only the first special status that matches is used, checked in this list's order, and it is
    // joined to the points with " · ".
    val specialText = listOf("5 小", "十点半", "爆牌").firstOrNull { player.status.contains(it) }.orEmpty()
    return listOf(pointsText, specialText)
        .filter { it.isNotBlank() }
        .joinToString(" · ")
}

@Composable
private fun TableAvatar(
    label: String,
    imagePath: String,
    dealer: Boolean,
    size: Dp = 28.dp,
) {
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(if (dealer) Color(0xFF765F30) else Color(0xFF0E6072)),
        contentAlignment = Alignment.Center,
    ) {
        val model = avatarModel(imagePath)
        if (model.isNotBlank()) {
            AsyncImage(
                model = model,
                contentDescription = "用户头像",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // Without an image the avatar shows the label's first character, or "玩" for an empty
            // label.
            Text(
                text = label.firstOrNull()?.toString() ?: "玩",
                color = if (dealer) HDSkyGold else HDSkyCyan,
                fontSize = if (size < 24.dp) 8.sp else 11.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * Example: [A, B, Self, C] becomes [Self, C, A, B], keeping the circular order. A list with no
 * self player, or with self already first, is returned unchanged.
 */
private fun List<GamePlayer>.rotateSelfFirst(): List<GamePlayer> {
    val selfIndex = indexOfFirst { it.isSelf }
    if (selfIndex <= 0) return this
    return drop(selfIndex) + take(selfIndex)
}

/**
 * Absolute http, https and file URIs pass through unchanged. Paths starting with /api/ get the
 * portal base URL in front, without a doubled slash. Any other value, including blank, is returned
 * as is, and TableAvatar treats blank as no image.
 */
private fun avatarModel(path: String): String {
    if (
        path.startsWith("http://", ignoreCase = true) ||
        path.startsWith("https://", ignoreCase = true) ||
        path.startsWith("file://", ignoreCase = true)
    ) {
        return path
    }
    if (path.startsWith("/api/", ignoreCase = true)) {
        return de.brasatra.hdsky.data.PortalApi.DEFAULT_BASE_URL.trimEnd('/') + path
    }
    return path
}

internal fun tableSeatPositions(kind: GameKind, count: Int): List<Pair<Float, Float>> {
    if (count <= 0) return emptyList()
    // Zhajinhua and tenhalf switch to fixed tables at 7+ seats; showhand and the default kind stay
    // on the ellipse for every count.
    if (count >= 7) {
        if (kind == GameKind.ZHAJINHUA) return zhajinhuaTenSeatPositions(count)
        if (kind == GameKind.TENHALF) return tenhalfTenSeatPositions(count)
    }
    if (kind == GameKind.TENHALF) return tenhalfSeatPositions(count)
    val angles = if (kind == GameKind.TENHALF) {
        (1..count)
            .map { index -> normalizeAngle(270.0 + index * 360.0 / (count + 1)) }
            .sortedWith(compareBy<Double> { angleDistance(it, 90.0) }.thenBy { it })
    } else {
        // Seats are evenly spaced starting at 90°, which is the bottom because Compose's y axis
        // points down. For count 4: 90°, 180°, 270° and 0° give (0.5, 0.86), (0.1, 0.5), (0.5,
        // 0.14) and (0.9, 0.5).
        List(count) { index -> normalizeAngle(90.0 + index * 360.0 / count) }
    }
    // Seats are spread on an ellipse around the table center.
    return angles.map { angle ->
        val radians = angle * Math.PI / 180.0
        // The horizontal radius (0.4) is larger than the vertical one (0.36), giving a flattened
        // ring within the 0.1–0.9 by 0.14–0.86 box.
        val x = (0.5 + 0.4 * kotlin.math.cos(radians)).toFloat()
        val y = (0.5 + 0.36 * kotlin.math.sin(radians)).toFloat()
        // Zhajinhua seats in the lower band move up by 0.02 (0.86 becomes 0.84) and those above
        // the centre line by 0.035 (0.14 becomes 0.105).
        val adjustedY = if (kind == GameKind.ZHAJINHUA && y > 0.80f) {
            y - 0.020f
        } else if (kind == GameKind.ZHAJINHUA && y < 0.50f) {
            y - 0.035f
        } else {
            y
        }
        x to adjustedY
    }
}

/**
 * Slots run along the bottom row from left to right, up the right side, along the top row from
 * right to left, down the left side and back to the bottom-left corner; a count of n takes the
 * first n.
 */
private fun zhajinhuaTenSeatPositions(count: Int): List<Pair<Float, Float>> = listOf(
    0.36f to 0.82f,
    0.64f to 0.82f,
    0.87f to 0.82f,
    0.95f to 0.50f,
    0.87f to 0.18f,
    0.64f to 0.18f,
    0.36f to 0.18f,
    0.13f to 0.18f,
    0.05f to 0.50f,
    0.13f to 0.82f,
).take(count.coerceAtMost(10))

/**
 * Outside dense mode the dealer sits at top centre. Fewer than 6 players move it up to 0.14, and 8
 * or 9 players move it left to x = 0.38, the gap those seat layouts leave in their top row. Counts
 * of 10 or more clamp to 10 and stay centred.
 */
internal fun tenhalfDealerPosition(dense: Boolean = false, playerCount: Int = 0): Pair<Float, Float> =
    when {
        !dense -> 0.5f to 0.18f
        playerCount < 6 -> 0.5f to 0.14f
        playerCount.coerceAtMost(10) in 8..9 -> 0.38f to 0.18f
        else -> 0.5f to 0.18f
    }

/**
 * Each layout fills the bottom row first, then the right side, the top row and the left side.
 * Every caller in this file passes at least 6, so the else branch serves 10 or more.
 */
private fun tenhalfTenSeatPositions(count: Int): List<Pair<Float, Float>> = when (count.coerceAtMost(10)) {
    6 -> listOf(
        0.30f to 0.82f,
        0.70f to 0.82f,
        0.92f to 0.61f,
        0.75f to 0.18f,
        0.25f to 0.18f,
        0.08f to 0.61f,
    )
    7 -> listOf(
        0.22f to 0.82f,
        0.50f to 0.82f,
        0.78f to 0.82f,
        0.92f to 0.61f,
        0.75f to 0.18f,
        0.25f to 0.18f,
        0.08f to 0.61f,
    )
    8 -> listOf(
        0.22f to 0.82f,
        0.50f to 0.82f,
        0.78f to 0.82f,
        0.92f to 0.61f,
        0.86f to 0.18f,
        0.62f to 0.18f,
        0.14f to 0.18f,
        0.08f to 0.61f,
    )
    9 -> listOf(
        0.14f to 0.82f,
        0.38f to 0.82f,
        0.62f to 0.82f,
        0.86f to 0.82f,
        0.92f to 0.61f,
        0.86f to 0.18f,
        0.62f to 0.18f,
        0.14f to 0.18f,
        0.08f to 0.61f,
    )
    else -> listOf(
        0.10f to 0.82f,
        0.30f to 0.82f,
        0.70f to 0.82f,
        0.90f to 0.82f,
        0.92f to 0.61f,
        0.90f to 0.18f,
        0.70f to 0.18f,
        0.30f to 0.18f,
        0.10f to 0.18f,
        0.08f to 0.61f,
    )
}

/**
 * Small tenhalf tables of up to 5 seats keep the top of the felt clear for the dealer; 6 or more
 * seats reuse the larger layouts.
 */
private fun tenhalfSeatPositions(count: Int): List<Pair<Float, Float>> = when (count.coerceAtMost(10)) {
    1 -> listOf(0.50f to 0.82f)
    2 -> listOf(0.30f to 0.82f, 0.70f to 0.82f)
    3 -> listOf(0.08f to 0.61f, 0.50f to 0.82f, 0.92f to 0.61f)
    4 -> listOf(0.08f to 0.61f, 0.92f to 0.61f, 0.30f to 0.82f, 0.70f to 0.82f)
    5 -> listOf(0.08f to 0.38f, 0.92f to 0.38f, 0.08f to 0.61f, 0.92f to 0.61f, 0.50f to 0.82f)
    6 -> tenhalfTenSeatPositions(6)
    else -> tenhalfTenSeatPositions(count)
}

/**
 * Returns the shorter arc between two angles: 350° and 10° differ by 340°, giving 20°.
 */
private fun angleDistance(left: Double, right: Double): Double {
    val diff = kotlin.math.abs(left - right) % 360.0
    return minOf(diff, 360.0 - diff)
}

/**
 * Maps any angle into [0, 360): −30° becomes 330° and 450° becomes 90°. The extra +360 handles
 * Kotlin's % keeping the sign of a negative dividend.
 */
private fun normalizeAngle(value: Double): Double {
    return (value % 360.0 + 360.0) % 360.0
}
