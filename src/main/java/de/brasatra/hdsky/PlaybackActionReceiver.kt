/*
 * Receives the media notification's button broadcasts and forwards their action strings to
 * PlaybackCommandBus unchanged.
 */
package de.brasatra.hdsky

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class PlaybackActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        PlaybackCommandBus.dispatch(intent?.action)
    }
}
