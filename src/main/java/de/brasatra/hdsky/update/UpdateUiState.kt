/*
 * Immutable update snapshot whose two flags derive from phase and manifest.
 */
package de.brasatra.hdsky.update

data class UpdateUiState(
    val phase: UpdatePhase = UpdatePhase.IDLE,
    val manifest: UpdateManifest? = null,
    val artifact: UpdateArtifact? = null,
    val progress: Float = 0f,
    val downloadedBytes: Long = 0,
    val totalBytes: Long = 0,
    val downloadedPath: String? = null,
    val dialogVisible: Boolean = false,
    val message: String? = null,
) {
    /**
     * False while idle, checking or up to date, even with a manifest.
     */
    val updateAvailable: Boolean
        get() = manifest != null && phase !in setOf(UpdatePhase.UP_TO_DATE, UpdatePhase.IDLE, UpdatePhase.CHECKING)

    /**
     * False without a manifest; otherwise isRequired decides for 28.
     */
    val required: Boolean
        get() = manifest?.isRequired(28L) == true
}
