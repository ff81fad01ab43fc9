/*
 * Keys a round record by its topicId, so topicIds should be unique within one list.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.DiceRoundRecord

private class DiceContentTopicIdKey : (DiceRoundRecord) -> Any? {
    override fun invoke(round: DiceRoundRecord): Any? {
        return round.topicId
    }
}
