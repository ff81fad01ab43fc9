/*
 * The menus the player can open.
 */
package de.brasatra.hdsky.ui.screens

enum class PlayerMenu { SOURCE, AUDIO, SUBTITLE, SPEED, EPISODE, SCALE, CHAPTER, SLEEP }
