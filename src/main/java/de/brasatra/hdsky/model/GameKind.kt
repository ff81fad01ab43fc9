/*
 * Lists five game kinds; their ordinals follow this declaration order, so reordering changes them.
 */
package de.brasatra.hdsky.model

enum class GameKind {
    ZHAJINHUA,
    SHOWHAND,
    TENHALF,
    LUCKY,
    HORSE
}
