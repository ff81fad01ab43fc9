/*
 * Suspending wrapper that passes the context straight to clearAvatar and returns its result.
 */
package de.brasatra.hdsky.ui

import android.content.Context

suspend fun clearAvatarAction(context: Context) = clearAvatar(context)
