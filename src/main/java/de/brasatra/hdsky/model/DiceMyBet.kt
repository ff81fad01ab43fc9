/*
 * Pairs one bet kind with the amount staked on it.
 */
package de.brasatra.hdsky.model

data class DiceMyBet(val kind: DiceBetKind, val amount: Long)
