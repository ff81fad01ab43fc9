package de.brasatra.hdsky.update

import android.content.Context
import android.os.Build

object DeviceAbiCompatibility {
    /**
     * The ABIs this device runs, most preferred first, as the update manifest names them.
     */
    fun updateAbis(context: Context): List<String> = Build.SUPPORTED_ABIS.toList()
}
