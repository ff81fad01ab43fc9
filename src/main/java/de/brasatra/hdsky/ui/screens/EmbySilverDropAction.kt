/*
 * Builds a click handler that looks up the current drop in activeDrop each time it runs, not when
 * it is built, and passes it with the claim dependencies to embySilverDropClaim. If there is no
 * drop, or the drop's claiming flag is set, the click does nothing.
 */
package de.brasatra.hdsky.ui.screens

import android.view.View
import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.data.EmbySilverDropDailyLimit
import de.brasatra.hdsky.model.EmbySilverDropClaimRequest
import de.brasatra.hdsky.model.EmbySilverDropClaimResult
import kotlinx.coroutines.CoroutineScope

internal fun embySilverDropAction(
    activeDrop: MutableState<ActiveSilverDrop?>,
    view: View,
    scope: CoroutineScope,
    onFailure: (String) -> Unit,
    dailyLimit: EmbySilverDropDailyLimit?,
    onClaim: suspend (EmbySilverDropClaimRequest) -> EmbySilverDropClaimResult,
    watchSessionId: String,
    itemId: String,
    feedback: MutableState<SilverDropFeedback?>,
): () -> Unit = lambda@{
    // takeUnless filters out a drop that is already claiming, so repeated presses do not start
    // another claim for that drop.
    val drop = activeDrop.value?.takeUnless(ActiveSilverDrop::claiming) ?: return@lambda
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
