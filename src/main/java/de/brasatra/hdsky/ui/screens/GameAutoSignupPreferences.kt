/*
 * Remembers min amount, max amount and round count per game kind for auto-signup. Reading starts
 * from the passed settings, clamps every value into a sanitized limit range, and replaces stored
 * values that are out of range or inconsistent. Writing stores all three keys only when every
 * value is valid.
 */
package de.brasatra.hdsky.ui.screens

import android.content.Context
import de.brasatra.hdsky.model.GameAutoSignupSettings
import de.brasatra.hdsky.model.GameKind

internal fun rememberedGameAutoSignup(
    context: Context,
    kind: GameKind,
    settings: GameAutoSignupSettings,
    minLimit: Long,
    maxLimit: Long,
): RememberedGameAutoSignup {
    // For example, limits (0, −5) become (1, 1), and (200, 50) become (200, 200).
    val (safeMinLimit, safeMaxLimit) = safeRange(minLimit, maxLimit)
    // If the settings minimum lies outside the limits, the game's default amount clamped into the
    // limits is used.
    val defaultMin = settings.minAmount
        .takeIf { it in safeMinLimit..safeMaxLimit }
        ?: defaultGameAmount(kind).coerceIn(safeMinLimit, safeMaxLimit)
    val defaultMax = settings.maxAmount
        .takeIf { it in safeMinLimit..safeMaxLimit }
        ?: safeMaxLimit
    val preferences = context.applicationContext.getSharedPreferences(
        PREFERENCES,
        Context.MODE_PRIVATE,
    )
    val minAmount = preferences.getLong(kind.key("min"), defaultMin)
        .takeIf { it in safeMinLimit..safeMaxLimit }
        ?: defaultMin
    // A stored max below minAmount is rejected. The fallback maxOf(minAmount, defaultMax) keeps
    // max at least min.
    val maxAmount = preferences.getLong(kind.key("max"), defaultMax)
        .takeIf { it in safeMinLimit..safeMaxLimit && it >= minAmount }
        ?: maxOf(minAmount, defaultMax)
    val defaultRounds = settings.remainingRounds.takeIf { it > 0 } ?: DEFAULT_ROUNDS
    // The upper bound is maxRounds clamped to 1..100. For example, maxRounds 0 gives 1..1, so the
    // value becomes 1.
    val rounds = preferences.getInt(kind.key("rounds"), defaultRounds)
        .coerceIn(1, settings.maxRounds.coerceIn(1, MAX_ROUNDS))
    return RememberedGameAutoSignup(
        minAmount,
        maxAmount,
        rounds,
    )
}

internal fun rememberGameAutoSignup(
    context: Context,
    kind: GameKind,
    minAmount: Long,
    maxAmount: Long,
    rounds: Int,
    minLimit: Long,
    maxLimit: Long,
    maxRounds: Int,
) {
    val (safeMinLimit, safeMaxLimit) = safeRange(minLimit, maxLimit)
    // These checks mirror the read side, so stored values normally pass it unchanged.
    if (
        minAmount !in safeMinLimit..safeMaxLimit ||
        maxAmount !in safeMinLimit..safeMaxLimit ||
        maxAmount < minAmount ||
        rounds !in 1..maxRounds.coerceIn(1, MAX_ROUNDS)
    ) {
        return
    }
    context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        .edit()
        .putLong(kind.key("min"), minAmount)
        .putLong(kind.key("max"), maxAmount)
        .putInt(kind.key("rounds"), rounds)
        .apply()
}

/**
 * Keys come from the enum constant name. For example, ZHAJINHUA with "min" gives zhajinhua_min.
 */
private fun GameKind.key(field: String): String = "${name.lowercase()}_$field"

/**
 * The minimum becomes at least 1, and the maximum is raised to the minimum when it is lower.
 */
private fun safeRange(minLimit: Long, maxLimit: Long): Pair<Long, Long> {
    val safeMinimum = maxOf(1L, minLimit)
    return safeMinimum to maxOf(safeMinimum, maxLimit)
}

private const val PREFERENCES = "game_auto_signup_preferences"
private const val DEFAULT_ROUNDS = 5
private const val MAX_ROUNDS = 100
