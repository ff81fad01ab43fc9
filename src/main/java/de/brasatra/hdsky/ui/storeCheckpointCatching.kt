/*
 * Saves the policy under the key and reports the outcome as a Result.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.TvHybridRefreshPolicy

/**
 * Any Throwable from the write, cancellation included, becomes a failed Result.
 */
internal suspend fun TvHybridController.storeCheckpointCatching(
    checkpointKey: String,
    policy: TvHybridRefreshPolicy,
): Result<Unit> = runCatching { checks.write(checkpointKey, policy.saved()) }
