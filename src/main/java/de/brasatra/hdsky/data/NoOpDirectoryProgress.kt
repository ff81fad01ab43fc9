/*
 * Progress callback that takes a phase name, a done count and a total, and ignores all three.
 */
package de.brasatra.hdsky.data

private object NoOpDirectoryProgress : (String, Int, Int) -> Unit {
    override fun invoke(phase: String, done: Int, total: Int) = Unit
}
