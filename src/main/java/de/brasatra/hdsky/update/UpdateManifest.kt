package de.brasatra.hdsky.update

/**
 * A verified update manifest (built by UpdateManifestVerifier from the signed payload).
 */
data class UpdateManifest(
    val packageName: String,
    val versionCode: Long,
    val versionName: String,
    val minSdk: Int,
    val minimumSupportedVersionCode: Long,
    val publishedAt: String,
    val releaseNotes: List<String>,
    val artifacts: List<UpdateArtifact>,
) {
    /** Required when the installed version is below the lowest version the release still supports. */
    fun isRequired(installedVersionCode: Long): Boolean = minimumSupportedVersionCode > installedVersionCode

    /** The artifact of the first ABI, in the device's order of preference, that the release ships. */
    fun artifactFor(abis: List<String>): UpdateArtifact? =
        abis.firstNotNullOfOrNull { abi -> artifacts.firstOrNull { it.abi == abi } }
}

/**
 * One APK of a release: its ABI, download URL, exact size in bytes and uppercase hex SHA-256.
 */
data class UpdateArtifact(
    val abi: String,
    val url: String,
    val size: Long,
    val sha256: String,
)
