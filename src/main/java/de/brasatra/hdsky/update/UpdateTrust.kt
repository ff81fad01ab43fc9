/*
 * Holds the fixed trust values for updates: the expected package name, the allowed download host,
 * port and path prefix, an APK certificate digest and the manifest verification key.
 */
package de.brasatra.hdsky.update

import de.brasatra.hdsky.data.EndpointSettings

object UpdateTrust {
    const val PACKAGE_NAME = "com.example.skytv.tv"
    /**
     * A getter, so EndpointSettings is consulted on every access rather than once.
     */
    val MANIFEST_URL: String get() = EndpointSettings.address("update-manifest", "https://updates.example/releases/android/tv/stable/latest.json")
    const val DOWNLOAD_HOST = "updates.example"
    const val DOWNLOAD_PORT = 8443
    const val DOWNLOAD_PATH_PREFIX = "/releases/android/tv/stable/"
    const val APK_CERT_SHA256 = "3054C9681654FC69E2162F857981BD99085ED6FBBB192A3D7A335D2D62AA8C87"
    const val MANIFEST_PUBLIC_KEY_BASE64 = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAExK4dbEEtesQM7edgF+8tIstIJd1edHGK5blHWTcwNBK9fcTID0Yor/1RdFPF+AdcjlUzbVlj2yT/LqxKlRy5Tw=="
}
