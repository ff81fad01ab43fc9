/*
 * Passes each received broadcast's action string to PlaybackCommandBus, which ignores null or
 * unknown actions.
 */
package de.brasatra.hdsky

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class PictureInPictureActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        PlaybackCommandBus.dispatch(intent?.action)
    }
}
