package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.data.TvExternalAccount
import de.brasatra.hdsky.data.TvExternalEmby
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.ui.EmbyViewModel
import kotlinx.coroutines.CancellationException

/**
 * The Watch page of a portal account that may hold further media servers in its vault: with accounts in
 * the vault, the rows of all servers (TvMultiEmbyContent); without (or while the vault can't be read), the
 * signed-in server's own screen.
 */
@Composable
fun TvMultiEmbyEntry(
    ownerUid: Long,
    state: EmbyUiState,
    viewModel: EmbyViewModel,
    content: @Composable () -> Unit,
) {
    val context = LocalContext.current
    val external = remember { TvExternalEmby(PortalApi(context.applicationContext)) }
    val accounts = remember(ownerUid) { mutableStateOf<List<TvExternalAccount>>(emptyList()) }
    LaunchedEffect(ownerUid) {
        accounts.value = try { external.accounts(ownerUid) } catch (e: CancellationException) { throw e } catch (_: Exception) { emptyList() }
    }
    if (accounts.value.isEmpty()) content() else TvMultiEmbyContent(ownerUid, state, viewModel, external, accounts, content)
}
