/*
 * Records one bet line with its resulting status and an explanatory message.
 */
package de.brasatra.hdsky.model

data class DiceBetResult(
    val line: DiceBetLine,
    val status: DiceBetLineStatus,
    val message: String,
)
