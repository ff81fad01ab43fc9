/*
 * Takes the episode list, a play callback, the account and the work, and returns a composable that
 * draws one TV button for the item at a given index.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.data.TvEmbyWork
import de.brasatra.hdsky.data.TvExternalAccount
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.ui.tv.TvButton

private val ItemsItemContentLambda =
    { items: List<EmbyMediaItem>, play: (TvEmbyWork, Long) -> Unit, account: TvExternalAccount, work: TvEmbyWork ->
        @Composable { scope: LazyItemScope, index: Int ->
            val item = items[index]
            TvButton(
                onClick =  TvExternalEpisodePlay(play, account, item, work),
                content = { Text("第 ${item.parentIndexNumber} 季第 ${item.indexNumber} 集 · ${item.name}") },
            )
        }
    }
