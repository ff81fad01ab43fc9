/*
 * Holds three fixed icon composables as object properties, built once and reused rather than
 * recreated as new lambdas: previous-track and next-track skip icons tinted with HDSkyText, and a
 * play-queue icon tinted with HDSkyCyan.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.QueueMusic
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyText

internal object `ComposableSingletons$EmbyMusicPlayerMiniBarKt` {
  internal val `lambda-1`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.SkipPrevious, contentDescription = "上一首", tint =
          HDSkyText)
  }

  internal val `lambda-2`: @Composable () -> Unit = {
      Icon(imageVector = Icons.Filled.SkipNext, contentDescription =
          "下一首", tint = HDSkyText)
  }

  /**
   * Unlike the two skip icons, this one uses the HDSkyCyan accent tint.
   */
  internal val `lambda-3`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.QueueMusic,
        contentDescription = "播放队列", tint = HDSkyCyan)
  }
}
