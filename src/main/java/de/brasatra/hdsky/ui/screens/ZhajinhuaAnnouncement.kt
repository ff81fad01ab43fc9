/*
 * Turns a hand-status string into a spoken phrase and an audio clip key by searching it for
 * hand-type labels. The labels are checked in a fixed order, so the straight-flush label wins over
 * the flush label it contains. A status that matches no label gives an empty phrase and no key.
 */
package de.brasatra.hdsky.ui.screens

internal fun zhajinhuaAnnouncement(hand: String, handStatus: String): String {
    return handTypeSpeech(handStatus)
}

internal fun zhajinhuaAudioKeys(hand: String, handStatus: String): List<String> {
    val handType = when {
        handStatus.contains("豹子") -> "type_leopard"
        handStatus.contains("同花顺") -> "type_straight_flush"
        handStatus.contains("同花") -> "type_flush"
        handStatus.contains("顺子") -> "type_straight"
        handStatus.contains("对子") -> "type_pair"
        handStatus.contains("235") -> "type_235"
        handStatus.contains("散牌") -> "type_high_card"
        else -> ""
    }
    // A blank key becomes an empty list, so callers get at most one key.
    return listOfNotNull(handType.takeIf { it.isNotBlank() })
}

private fun handTypeSpeech(handStatus: String): String {
    // Only the text after the arrow is matched for speech; without an arrow, the whole status is
    // used.
    val parsedText = handStatus.substringAfter("→", handStatus).trim()
    return when {
        parsedText.contains("豹子") -> "豹子来啦！"
        parsedText.contains("同花顺") -> "同花顺！"
        parsedText.contains("同花") -> "同花！"
        parsedText.contains("顺子") -> "顺子！"
        parsedText.contains("对子") -> "对子！"
        parsedText.contains("235") -> "二三五，吃豹子！"
        parsedText.contains("散牌") -> "散牌。"
        else -> ""
    }
}
