/*
 * Holds the app-wide chat timeline as one StateFlow. merge folds each incoming snapshot into the
 * current value through mergeChatSnapshot, and clear resets it to an empty ChatSnapshot.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.ChatSnapshot
import de.brasatra.hdsky.model.mergeChatSnapshot
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object ChatTimelineStore {
    private val _snapshot = MutableStateFlow(ChatSnapshot())
    val snapshot: StateFlow<ChatSnapshot> = _snapshot.asStateFlow()

    fun merge(incoming: ChatSnapshot) {
        _snapshot.value = mergeChatSnapshot(_snapshot.value, incoming)
    }

    fun clear() {
        _snapshot.value = ChatSnapshot()
    }
}
