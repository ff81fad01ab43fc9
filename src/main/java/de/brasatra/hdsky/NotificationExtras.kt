/*
 * Intent extra keys for opening the chat, game or music screens, with message and round ids.
 */
package de.brasatra.hdsky

internal const val EXTRA_OPEN_CHAT = "open_chat"
internal const val EXTRA_CHAT_MESSAGE_ID = "chat_message_id"

internal const val EXTRA_OPEN_GAME = "open_game"
internal const val EXTRA_GAME_KIND = "game_kind"
internal const val EXTRA_GAME_ROUND_ID = "game_round_id"

internal const val EXTRA_OPEN_MUSIC = "open_music"
