/*
 * Builds a click handler bound to one drop that is captured when the handler is created. Running
 * it forwards that drop and the shared state to embySilverDropClaim.
 */
package de.brasatra.hdsky.ui.screens

import android.view.View
import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.data.EmbySilverDropDailyLimit
import de.brasatra.hdsky.model.EmbySilverDropClaimRequest
import de.brasatra.hdsky.model.EmbySilverDropClaimResult
import kotlinx.coroutines.CoroutineScope

/**
 * Unlike embySilverDropAction, this does not reread activeDrop or check claiming, so the drop it
 * uses is the one the caller captured.
 */
internal fun embySilverDropClaimAction(
    drop: ActiveSilverDrop,
    view: View,
    scope: CoroutineScope,
    activeDrop: MutableState<ActiveSilverDrop?>,
    onFailure: (String) -> Unit,
    dailyLimit: EmbySilverDropDailyLimit?,
    onClaim: suspend (EmbySilverDropClaimRequest) -> EmbySilverDropClaimResult,
    watchSessionId: String,
    itemId: String,
    feedback: MutableState<SilverDropFeedback?>,
): () -> Unit = {
    embySilverDropClaim(
        view = view,
        scope = scope,
        activeDrop = activeDrop,
        onFailure = onFailure,
        dailyLimit = dailyLimit,
        onClaim = onClaim,
        watchSessionId = watchSessionId,
        itemId = itemId,
        feedback = feedback,
        drop = drop,
    )
}
