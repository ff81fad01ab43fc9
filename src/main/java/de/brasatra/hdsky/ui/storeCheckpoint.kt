/*
 * Saves the policy's saved form under the checkpoint key.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.TvHybridRefreshPolicy

internal suspend fun TvHybridController.storeCheckpoint(
    checkpointKey: String,
    policy: TvHybridRefreshPolicy,
) {
    // Nothing here catches, so any error from the write reaches the caller.
    checks.write(checkpointKey, policy.saved())
}
