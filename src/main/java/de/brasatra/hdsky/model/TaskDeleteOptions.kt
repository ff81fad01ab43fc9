/*
 * Immutable set of four delete flags; only reannouncing is on by default.
 */
package de.brasatra.hdsky.model

data class TaskDeleteOptions(
    val reannounceBeforeDelete: Boolean = true,
    val deleteFiles: Boolean = false,
    val deleteFilesWithoutSeeds: Boolean = false,
    val includeSeedingTasks: Boolean = false,
)
