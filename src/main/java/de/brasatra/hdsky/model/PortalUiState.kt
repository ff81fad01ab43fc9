/*
 * Gathers every value a portal screen shows into one immutable snapshot, covering login, wallet,
 * check-in, games, leaderboards, chat and notices. The defaults describe the first state: still
 * loading, not signed in, asking for a UID, on the watch tab with ZHAJINHUA chosen.
 */
package de.brasatra.hdsky.model

/**
 * As a data class it gets copy and field-wise equals, so changing one field gives a new state that
 * compares unequal to the old one. Nullable fields stay null until they are set.
 */
data class PortalUiState(
    val loading: Boolean = true,
    val authenticated: Boolean = false,
    val authStep: AuthStep = AuthStep.UID,
    val uidInput: String = "",
    val codeInput: String = "",
    val loginHint: String = "",
    val telegramChallenge: TelegramChallenge? = null,
    val account: Account? = null,
    val wallet: Wallet = Wallet(),
    val dailyCheckin: DailyCheckin = DailyCheckin(),
    val todayInfo: TodayInfo = TodayInfo(),
    val selectedTab: AppTab = AppTab.WATCH,
    val selectedGame: GameKind = GameKind.ZHAJINHUA,
    val selectedRoundId: Long = 0,
    val game: GameSnapshot? = null,
    val gameAnimationToken: Long = 0,
    val gameAnimationRevision: String = "",
    val gameAnimationKind: GameKind? = null,
    val leaderboards: GameLeaderboardSnapshot = GameLeaderboardSnapshot(),
    val lucky: LuckySnapshot? = null,
    val horse: HorseSnapshot? = null,
    val chat: ChatSnapshot = ChatSnapshot(),
    val chatDraft: String = "",
    val chatReplyTarget: ChatMessage? = null,
    val chatBusy: Boolean = false,
    val transferPreview: TransferPreview? = null,
    val randomDropNotice: ChatRandomDrop? = null,
    val busy: Boolean = false,
    val message: String? = null,
    val error: String? = null,
    val notificationRoute: NotificationRoute? = null,
    val showGameEmotes: Boolean = false
)
