/*
 * Keeps the fixed parts of a music queue screen as reusable composable lambdas: a back icon,
 * settings and clear labels, an empty-queue message, and rewind and fast-forward icon-with-label
 * pairs. Each receiver type limits placement: RowScope lambdas fit only a Row content slot, and
 * the LazyItemScope one only a lazy list item.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText

internal object `ComposableSingletons$EmbyMusicQueueScreenKt` {
  internal val `lambda-1`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.ArrowBack,
        contentDescription = "返回",
        tint = HDSkyText)
  }

  internal val `lambda-2`: @Composable RowScope.() -> Unit = {
    Text(text = "设置", color = HDSkyCyan)
  }

  internal val `lambda-3`: @Composable RowScope.() -> Unit = {
    Text(text = "清空", color = HDSkyMuted)
  }

  /**
   * Emitted as one list item padded 16 dp on all sides; it says no queue exists yet and that songs
   * can be played or queued from their detail page.
   */
  internal val `lambda-4`: @Composable LazyItemScope.() -> Unit = {
      Text(text =
          "还没有播放队列。打开歌曲详情后可以播放或加入队列。", modifier =
          Modifier.padding(all = 16.dp), color = HDSkyMuted, fontSize = 13.sp)
  }

  /**
   * The icon has no content description, so accessibility services read only the label after it.
   */
  internal val `lambda-5`: @Composable RowScope.() -> Unit = {
      Icon(imageVector = Icons.Filled.FastRewind, contentDescription = null,
          tint = HDSkyText)
      Text(text = "快退", color = HDSkyText, fontSize = 11.sp)
  }

  internal val `lambda-6`: @Composable RowScope.() -> Unit = {
      Icon(imageVector = Icons.Filled.FastForward, contentDescription =
          null, tint = HDSkyText)
      Text(text = "快进", color = HDSkyText, fontSize = 11.sp)
  }
}
