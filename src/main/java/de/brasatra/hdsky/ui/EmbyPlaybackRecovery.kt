/*
 * Gives the recovery step after currentStep: 0 yields step 1, 1 yields step 2, and anything else
 * yields null.
 */
package de.brasatra.hdsky.ui

internal fun nextPlaybackRecovery(currentStep: Int): EmbyPlaybackRecoveryDecision? =
    when (currentStep + 1) {
        1 -> EmbyPlaybackRecoveryDecision(1, "连接中断，正在重试当前播放源…")
        2 -> EmbyPlaybackRecoveryDecision(2, "原画连接失败，正在尝试无解码直接串流…")
        else -> null
    }
