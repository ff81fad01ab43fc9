/*
 * Shared names for the Emby preferences file and the session device id.
 */
@file:JvmName("EmbySessionStoreKt")

package de.brasatra.hdsky.data

const val EMBY_PREFERENCES_NAME = "emby_preferences"
const val EMBY_DEVICE_ID = "hdsky-android"
