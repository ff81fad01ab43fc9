/*
 * Posts Android notifications when it is the player's turn in three card games, and when someone
 * replies in chat; turn alerts also vibrate and play a delayed voice prompt. The constructor
 * registers one high-importance channel per card game plus a chat channel, so an instance must
 * exist before anything is posted to them. notifyTurn runs a permission check, then a
 * cross-instance dedup kept in shared preferences, then vibration, a voice prompt on the main
 * looper and finally the notification. Notification ids and PendingIntent request codes come from
 * game kind and round, or from the chat message id.
 */
package de.brasatra.hdsky.ui

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import de.brasatra.hdsky.EXTRA_CHAT_MESSAGE_ID
import de.brasatra.hdsky.EXTRA_GAME_KIND
import de.brasatra.hdsky.EXTRA_GAME_ROUND_ID
import de.brasatra.hdsky.EXTRA_OPEN_CHAT
import de.brasatra.hdsky.EXTRA_OPEN_GAME
import de.brasatra.hdsky.MainActivity
import de.brasatra.hdsky.model.ChatMessage
import de.brasatra.hdsky.model.GameKind

class GameTurnNotifier(private val context: Context) {
    /**
     * The non-null assertion throws at construction if the system returns no NotificationManager.
     */
    private val manager = context.getSystemService(NotificationManager::class.java)!!

    init {
        // Only these three kinds get turn channels; LUCKY and HORSE have none, and notifyTurn
        // returns before posting for them.
        listOf(GameKind.ZHAJINHUA, GameKind.SHOWHAND, GameKind.TENHALF).forEach { kind ->
            val name = when (kind) {
                GameKind.ZHAJINHUA -> "\u70b8\u91d1\u82b1\u56de\u5408\u63d0\u9192"
                GameKind.SHOWHAND -> "\u68ad\u54c8\u56de\u5408\u63d0\u9192"
                else -> "\u5341\u70b9\u534a\u56de\u5408\u63d0\u9192"
            }
            val channel = NotificationChannel(
                turnChannelId(kind),
                name,
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "\u8f6e\u5230\u81ea\u5df1\u64cd\u4f5c\u65f6\u63d0\u9192"
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                enableVibration(true)
                // Android fixes a channel's sound and vibration once its id is registered, so
                // changes here reach users only under an id not yet created, such as a new suffix
                // in turnChannelId or CHAT_CHANNEL_ID.
                vibrationPattern = VIBRATION_PATTERN
                setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), notificationAudioAttributes())
            }
            // Calling this again for an id that already exists does not reset the user's settings
            // for that channel.
            manager.createNotificationChannel(channel)
        }
        val messageChannel = NotificationChannel(
            CHAT_CHANNEL_ID,
            "\u804a\u5929\u5ba4\u56de\u590d\u63d0\u9192",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "\u5176\u4ed6\u7528\u6237\u56de\u590d\u81ea\u5df1\u7684\u804a\u5929\u5ba4\u6d88\u606f\u65f6\u63d0\u9192"
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            enableVibration(true)
            vibrationPattern = VIBRATION_PATTERN
            setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), notificationAudioAttributes())
        }
        manager.createNotificationChannel(messageChannel)
    }

    /**
     * turnToken separates several turns within one round for deduplication; every blank token
     * collapses to the same "turn" part of the key.
     */
    fun notifyTurn(kind: GameKind, roundId: Long, turnToken: String = "") {
        if (!canPostNotifications()) return
        // Dedup runs before vibration, so a repeated call within 15 seconds produces no vibration,
        // voice or notification.
        if (!claimTurnAlert(kind, roundId, turnToken)) return
        vibrateTurn()
        // 振动之后稍作延迟再播放轮次语音。
        Handler(Looper.getMainLooper()).postDelayed({
            GameVoicePrompts.playTurn(context, kind)
        }, VOICE_DELAY_MS)
        val title = when (kind) {
            GameKind.ZHAJINHUA -> "\u70b8\u91d1\u82b1\u8f6e\u5230\u4f60\u4e86"
            GameKind.SHOWHAND -> "\u68ad\u54c8\u8f6e\u5230\u4f60\u4e86"
            GameKind.TENHALF -> "\u5341\u70b9\u534a\u8f6e\u5230\u4f60\u4e86"
            // For LUCKY and HORSE the method returns here after the dedup claim, vibration and
            // scheduled voice have already run; playTurn maps these kinds to a blank key and plays
            // nothing.
            GameKind.LUCKY,
            GameKind.HORSE -> return
        }
        // Round ids of zero or below count as unknown and are left out of the body text.
        val body = if (roundId > 0L) "\u724c\u684c #$roundId \u8bf7\u53ca\u65f6\u64cd\u4f5c" else "\u8bf7\u53ca\u65f6\u64cd\u4f5c"
        val openGame = Intent(context, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already on top, delivering these
            // extras through onNewIntent instead of starting a new copy.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_OPEN_GAME, true)
            putExtra(EXTRA_GAME_KIND, kind.name)
            putExtra(EXTRA_GAME_ROUND_ID, roundId)
        }
        // The request code equals the notification id so each kind and round keeps its own
        // PendingIntent; FLAG_UPDATE_CURRENT replaces the extras when the same round is notified
        // again.
        val pendingIntent = PendingIntent.getActivity(
            context,
            notificationId(kind, roundId),
            openGame,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        manager.notify(
            notificationId(kind, roundId),
            Notification.Builder(context, turnChannelId(kind))
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_EVENT)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setShowWhen(true)
                .build()
        )
    }

    /**
     * Locking on the class object serialises claims across all notifier instances in the process,
     * so two near-simultaneous calls cannot both pass the check. Only the last key is stored:
     * round 7, then round 8, then round 7 again lets the third alert through even within 15
     * seconds.
     */
    private fun claimTurnAlert(kind: GameKind, roundId: Long, turnToken: String): Boolean = synchronized(GameTurnNotifier::class.java) {
        val preferences = context.getSharedPreferences(ALERT_PREFERENCES, Context.MODE_PRIVATE)
        val key = "${kind.name}:$roundId:${turnToken.ifBlank { "turn" }}"
        val now = System.currentTimeMillis()
        // Example: key "ZHAJINHUA:12:turn" stored at t=1000 ms; the same key at t=9000 is
        // suppressed (8000 < 15000), while at t=17000 it alerts again.
        if (preferences.getString(LAST_ALERT_KEY, "") == key && now - preferences.getLong(LAST_ALERT_TIME, 0L) < ALERT_DEDUP_MS) {
            return false
        }
        // apply() updates the in-memory preferences at once and writes to disk asynchronously, so
        // later claims in this process already see the new key.
        preferences.edit()
            .putString(LAST_ALERT_KEY, key)
            .putLong(LAST_ALERT_TIME, now)
            .apply()
        true
    }

    private fun vibrateTurn() {
        // From Android 12 (S) the vibrator comes from VibratorManager; older versions use the
        // deprecated Vibrator service directly.
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Vibrator::class.java)
        }
        if (vibrator == null || !vibrator.hasVibrator()) return
        // The pattern is 0 ms wait, 260 ms on, 120 ms off, 420 ms on; repeat index -1 plays it
        // once.
        vibrator.vibrate(VibrationEffect.createWaveform(VIBRATION_PATTERN, -1))
    }

    fun notifyChatReply(message: ChatMessage) {
        // Only replies to someone else's message with a positive id are notified; there is no
        // dedup here, so a repeated message id reposts under the same notification id.
        if (message.id <= 0L || message.isSelf || message.replyTo == null) return
        if (!canPostNotifications()) return
        val openChat = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_OPEN_CHAT, true)
            putExtra(EXTRA_CHAT_MESSAGE_ID, message.id)
        }
        val pendingIntent = PendingIntent.getActivity(
            context,
            notificationId(message.id),
            openChat,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        manager.notify(
            notificationId(message.id),
            Notification.Builder(context, CHAT_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("${message.nickname} \u56de\u590d\u4e86\u4f60\u7684\u6d88\u606f")
                .setContentText(message.text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setShowWhen(true)
                .build()
        )
    }

    private fun canPostNotifications(): Boolean {
        // From API 33 posting needs the runtime POST_NOTIFICATIONS permission; on every version
        // the user can also switch the app's notifications off, which the second check covers.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return false
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    /**
     * Example: a kind with ordinal 1 and round 123456 gives 4200 + 100000 + 23456 = 127656. Rounds
     * differing by a multiple of 100000 share an id and replace each other; a negative round id
     * gives a negative remainder under Kotlin's %.
     */
    private fun notificationId(kind: GameKind, roundId: Long): Int =
        NOTIFICATION_ID + kind.ordinal * 100_000 + (roundId % 100_000).toInt()

    /**
     * Callers pass only positive ids, so chat ids fall in 5000000..5099999, apart from turn ids
     * while every kind's ordinal stays below 49.
     */
    private fun notificationId(messageId: Long): Int =
        CHAT_NOTIFICATION_ID + (messageId % 100_000).toInt()

    /**
     * Example: SHOWHAND yields "game_turn_showhand_v5".
     */
    private fun turnChannelId(kind: GameKind): String = "game_turn_${kind.name.lowercase()}_v5"

    /**
     * Channel sounds use notification-event usage, the same usage playTurn gives the delayed voice
     * prompt.
     */
    private fun notificationAudioAttributes(): AudioAttributes =
        AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

    private companion object {
        private const val NOTIFICATION_ID = 4200
        private const val CHAT_NOTIFICATION_ID = 5_000_000
        private const val CHAT_CHANNEL_ID = "chat_replies_v3"
        private const val ALERT_PREFERENCES = "game_turn_alerts"
        private const val LAST_ALERT_KEY = "last_alert_key"
        private const val LAST_ALERT_TIME = "last_alert_time"
        // Window in which claimTurnAlert suppresses an identical turn key.
        private const val ALERT_DEDUP_MS = 15_000L
        private const val VOICE_DELAY_MS = 850L
        private val VIBRATION_PATTERN = longArrayOf(0L, 260L, 120L, 420L)
    }
}
