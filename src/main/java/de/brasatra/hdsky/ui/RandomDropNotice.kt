/*
 * Shows a short-lived card announcing a random drop reward. The card has a headline, the credited
 * amount, an optional bonus line and a closing note. A launched effect waits a fixed time and then
 * calls onDismiss. The caller decides whether the card is shown and should remove it when that
 * callback runs.
 */
package de.brasatra.hdsky.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.ChatRandomDrop
import kotlinx.coroutines.delay

/**
 * The notice stays up for 2,800 ms (2.8 seconds) before it dismisses itself.
 */
private const val NOTICE_DURATION_MS = 2_800L

@Composable
fun RandomDropNotice(
  notice: ChatRandomDrop,
  onDismiss: () -> Unit,
  modifier: Modifier = Modifier,
) {
  // The timer is keyed on eventKey and amount. A notice that changes either value cancels the
  // running wait and starts a fresh 2.8 s timer, while recomposing with the same keys keeps the
  // current one. If the card leaves composition before the timer ends, the coroutine is cancelled
  // and onDismiss is not called.
  LaunchedEffect(notice.eventKey, notice.amount) {
    delay(NOTICE_DURATION_MS)
    onDismiss()
  }

  // Padding comes before widthIn and fillMaxWidth, so the card fills the width left inside the 16
  // dp side margins, up to 360 dp.
  Surface(
    modifier = modifier
      .padding(start = 16.dp, end = 16.dp, bottom = 16.dp)
      .widthIn(max = 360.dp)
      .fillMaxWidth(),
    shape = RoundedCornerShape(16.dp),
    color = HDSkyPanel.copy(alpha = 0.98f),
    contentColor = HDSkyText,
    shadowElevation = 10.dp,
  ) {
    Column(
      modifier = Modifier.padding(horizontal = 18.dp, vertical = 14.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      Text(
        text = "🎉 随机掉落",
        color = HDSkyCyan,
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold,
      )
      Text(
        text = "+${formatNumber(notice.amount)} 银元",
        modifier = Modifier.padding(top = 4.dp),
        color = HDSkyGold,
        fontSize = 24.sp,
        fontWeight = FontWeight.Bold,
      )
      // The bonus line appears only when bonusAmount is positive. A zero or negative bonus hides
      // it.
      if (notice.bonusAmount > 0L) {
        Text(
          text = "含幸运加成 +${formatNumber(notice.bonusAmount)}",
          modifier = Modifier.padding(top = 2.dp),
          color = HDSkyMuted,
          fontSize = 12.sp,
        )
      }
      Text(
        text = "已直接到账，无需确认",
        modifier = Modifier.padding(top = 6.dp),
        color = HDSkyText.copy(alpha = 0.82f),
        fontSize = 12.sp,
      )
    }
  }
}
