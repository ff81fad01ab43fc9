/*
 * Hands the view model's session, stores and UI-state callbacks to an EmbyCloudController, which
 * reads the local config through localConfig and calls back into restore or clearLocal. restore
 * resolves a working session from a cloud config, stores it and its routes, updates the UI state,
 * then loads the libraries. Session and UI state are never held here: every read and write goes
 * through the passed-in lambdas, so the owning view model keeps them.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.EmbyApi
import de.brasatra.hdsky.data.EmbyCloudConfig
import de.brasatra.hdsky.data.EmbyCloudController
import de.brasatra.hdsky.data.EmbyCloudSessionResolver
import de.brasatra.hdsky.data.EmbyHistoryStore
import de.brasatra.hdsky.data.EmbyRouteStore
import de.brasatra.hdsky.data.EmbySessionStore
import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.data.downloadEmbyConfig
import de.brasatra.hdsky.model.EmbySession
import de.brasatra.hdsky.model.EmbyUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The view model's side of the media settings backup on the portal (EmbyCloudController): the
 * config of the signed-in session goes up, a cloud config is restored by resolving a working
 * session from it, and an expired session is recovered the same way.
 */
internal class EmbyCloudViewModelSupport(
    private val scope: CoroutineScope,
    private val portalApi: PortalApi,
    private val embyApi: EmbyApi,
    private val sessionStore: EmbySessionStore,
    private val routeStore: EmbyRouteStore,
    private val historyStore: EmbyHistoryStore,
    private val session: () -> EmbySession?,
    private val updateSession: (EmbySession?) -> Unit,
    private val state: () -> EmbyUiState,
    private val update: ((EmbyUiState) -> EmbyUiState) -> Unit,
    private val initialState: () -> EmbyUiState,
    private val persistSession: (EmbySession) -> Unit,
    private val loadLibraries: suspend (EmbySession) -> Unit,
    private val showMessage: (String) -> Unit,
) {
    /**
     * The validity probe counts the session as valid only if a libraries request succeeds. A
     * missing session or any thrown error gives false. The second argument of restoreConfig is
     * ignored. cloudBackupLoading is reset only in the onStatus and onBackupComplete callbacks.
     */
    private val controller = EmbyCloudController(
        scope = scope,
        portalApi = portalApi,
        sessionStore = sessionStore,
        configProvider = ::localConfig,
        localSessionIsValid = { session()?.let { runCatching { embyApi.libraries(it) }.isSuccess } ?: false },
        clearForOwner = { clearLocal() },
        restoreConfig = { config, _ -> restore(config) },
        onError = { showMessage(it.message ?: "云端同步失败") },
        onStatus = { available, updatedAtMs ->
            update { it.copy(cloudBackupAvailable = available, cloudBackupUpdatedAtMs = updatedAtMs, cloudBackupLoading = false) }
        },
        onBackupComplete = { update { it.copy(cloudBackupLoading = false, message = "Emby 配置已备份到云端") } },
    )

    fun sync(uid: Long) = controller.sync(uid)

    fun backup(ownerUid: Long = 0L, manual: Boolean = false, password: String = "") {
        // Only a manual backup shows the loading flag and asks for an immediate upload. An
        // automatic call passes immediate = false.
        if (manual) update { it.copy(cloudBackupLoading = true) }
        controller.backup(ownerUid, password, immediate = manual)
    }

    fun download(ownerUid: Long) {
        // Download always raises the loading flag before the controller is asked.
        update { it.copy(cloudBackupLoading = true) }
        controller.download(ownerUid)
    }

    fun suppressRestore() = controller.suppressRestore()

    /** A 401 on the media server: a session is resolved again from the cloud config, else the user signs in anew. */
    fun recoverExpiredSession() {
        // Captures the session that failed. With no session there is nothing to recover.
        val expired = session() ?: return
        scope.launch {
            // A missing cloud config, a failed download or a failed restore all count as not
            // restored.
            val restored = runCatching { portalApi.downloadEmbyConfig().config?.let { restore(it) } == true }.getOrDefault(false)
            // Clears only if the session is still the expired one. If a sign-in or restore
            // replaced it in the meantime, that newer session is kept.
            if (!restored && session() == expired) {
                updateSession(null)
                sessionStore.clearSession()
                // Resets the whole UI state to its initial value, adding only the expiry message.
                update { initialState().copy(error = "Emby 登录已过期，请重新登录") }
            }
        }
    }

    /**
     * Null when signed out. The username and routes come from the UI state, the server, token and
     * user from the session.
     */
    private fun localConfig(): EmbyCloudConfig? = session()?.let { active ->
        EmbyCloudConfig(
            serverUrl = active.serverUrl,
            username = state().usernameInput,
            accessToken = active.accessToken,
            userId = active.userId,
            userName = active.userName,
            routes = state().routes,
        )
    }

    /**
     * Wipes the session, the saved routes and the history, then resets the UI state to its initial
     * value.
     */
    private fun clearLocal() {
        updateSession(null)
        sessionStore.clearSession()
        routeStore.clear()
        historyStore.persist(emptyList())
        update { initialState() }
    }

    private suspend fun restore(config: EmbyCloudConfig): Boolean {
        // Returns false without touching any state when no working session can be resolved.
        val resolved = EmbyCloudSessionResolver(embyApi).resolve(config)?.session ?: return false
        updateSession(resolved)
        persistSession(resolved)
        // An empty cloud route list leaves the locally saved routes as they are.
        if (config.routes.isNotEmpty()) routeStore.persist(config.routes)
        update {
            // Routes are read back from the store, so the state shows whatever is stored: the
            // cloud routes just saved, or the earlier ones. activeRouteId is the stored route
            // whose url equals the resolved server URL, or "" if none matches.
            it.copy(
                loggedIn = true,
                userName = resolved.userName,
                usernameInput = config.username,
                serverUrlInput = resolved.serverUrl,
                routes = routeStore.load(),
                activeRouteId = routeStore.load().firstOrNull { route -> route.url == resolved.serverUrl }?.id.orEmpty(),
            )
        }
        // Libraries load only after the session and state are set, so loadLibraries sees the
        // resolved session.
        loadLibraries(resolved)
        return true
    }
}
