package de.brasatra.hdsky.model

/**
 * Equality includes the three callbacks, so fresh lambda instances make unequal copies.
 */
data class TvDirectoryInstallUi(
    val visible: Boolean = true,
    val running: Boolean = false,
    val completed: Boolean = false,
    val message: String = "首次安装观影目录，完成后可加快详情浏览。浏览和播放仍可使用。",
    val done: Int = 0,
    val total: Int = 0,
    /** The directory is asked for before the catalogue loads again (retryLoadCurrentSet / retryLoadCurrentCleared). */
    val requiresInstall: Boolean = false,
    /** The download is allowed and waits until the page is idle (TvHybridControllerAllowDirectory). */
    val pendingAllAllowed: Boolean = false,
    val confirm: () -> Unit,
    val hide: () -> Unit,
    val open: () -> Unit
)
