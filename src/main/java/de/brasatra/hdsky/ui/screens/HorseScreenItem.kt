/*
 * Chooses what the stable list item shows from the loaded snapshot. It shows a loading card while
 * the snapshot is null, an adoption form while the server's placeholder name is set, and otherwise
 * the horse's profile card. The form's text field writes into the shared name state through
 * HorseScreenNameChange, and the adopt button reads that same state through
 * HorseScreenAdoptAction, so both must get one MutableState. The adopt button stays disabled while
 * state.busy is true.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import de.brasatra.hdsky.model.HorseSnapshot
import de.brasatra.hdsky.model.PortalUiState
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.SectionCard
import de.brasatra.hdsky.ui.SectionTitle
import de.brasatra.hdsky.ui.tv.TvButton
import de.brasatra.hdsky.ui.tv.TvOutlinedTextField

internal class HorseScreenItem(
    private val horse: HorseSnapshot?,
    private val state: PortalUiState,
    private val onRefresh: () -> Unit,
    private val name: MutableState<String>,
    private val onAction: (String, String) -> Unit
) {
        @Composable operator fun invoke(itemScope: LazyItemScope) {
    // Copying the property into a local lets the when branches smart-cast it to non-null.
    val current = horse
    when {
        current == null -> SectionCard { Text("正在加载马厩") }
        // The server reports this placeholder name while no horse has been adopted yet
        current.horse.name == "尚未认养" -> SectionCard { SectionTitle("认养你的第一匹马", "建立你的专属马厩"); Text("养马可以参加玩家赛和每日官方赛。", color = HDSkyMuted); TvOutlinedTextField(name.value, remember(name) { HorseScreenNameChange(name) }, Modifier.fillMaxWidth(), label = { Text("马名") }, singleLine = true); TvButton(remember(onAction, name) { HorseScreenAdoptAction(onAction, name) }, Modifier.fillMaxWidth(), enabled = !state.busy, colors = androidx.compose.material3.ButtonDefaults.buttonColors(containerColor = HDSkyCyan)) { Text("认养") } }
        else -> HorseProfileCard(current.horse, current.balance, state.busy, onRefresh)
    }
        }
    }
