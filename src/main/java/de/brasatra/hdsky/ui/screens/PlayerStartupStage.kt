/*
 * Stages the player passes through while starting playback.
 */
package de.brasatra.hdsky.ui.screens

enum class PlayerStartupStage { OPENING, DISC_INDEXING, ORIGINAL_MENU, BUFFERING, SEEKABLE, FIRST_FRAME }
