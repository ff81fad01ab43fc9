package de.brasatra.hdsky.data

/**
 * The fixed server addresses that the code names, each one a setting whose default is the address
 * the code names. The host that starts the app (the Robolectric start, a test) points one elsewhere
 * with the system property "hdsky.endpoint.<key>".
 */
object EndpointSettings {
    fun address(key: String, default: String): String =
        System.getProperty("hdsky.endpoint.$key")?.trim()?.takeIf { it.isNotEmpty() } ?: default
}
